/*
 * Supplies the member filter view with the org module's filterable member list, looked up through
 * the application context on each call, so this view model keeps no state.
 */
package com.zalvotor.ui.view.org.filter;

import com.zalvotor.model.dto.org.Member;
import com.zalvotor.ui.ZalvoTorApp;

import de.saxsys.mvvmfx.ViewModel;

import javafx.collections.ObservableList;

//------------------------------------------------------------------------------
//    MemberFilterVM -  Personenfilter ViewModel
//------------------------------------------------------------------------------

public class MemberFilterVM implements ViewModel {

//--- public Methods ---------------------------------------------------------

  public ObservableList<Member> getMemberList() {
    // The member filter view asks for this list only for its "root" item, so these members form
    // the filter tree's top level.
    return ZalvoTorApp.context().getOrgModule().getFilterableMemberList();
  }
}
