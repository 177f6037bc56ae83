package com.zalvotor.ui.view.org.filter;

import com.zalvotor.model.dto.parameter.StatusType;
import com.zalvotor.ui.ZalvoTorApp;
import com.zalvotor.ui.util.TreeItemRegistry;

import de.saxsys.mvvmfx.ViewModel;

//------------------------------------------------------------------------------
//    StatusTypeFilterVM -  Status Typ Filter ViewModel
//------------------------------------------------------------------------------

public class StatusTypeFilterVM implements ViewModel {

//--- public Methods ---------------------------------------------------------

  /**
   *  Get the global statusType registry for the filter
   */
  public TreeItemRegistry<StatusType> getStatusTypeRegistry() {
    // Returns the registry owned by the parameter module, so every filter using it shares one
    // instance.
    return ZalvoTorApp.context().getParameterModule().getStatusTypeRegistry();
  }
}
