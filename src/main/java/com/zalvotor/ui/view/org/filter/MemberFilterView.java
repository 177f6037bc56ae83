package com.zalvotor.ui.view.org.filter;

import com.zalvotor.model.dto.org.Member;
import com.zalvotor.ui.util.RecursiveTreeItem;

import de.saxsys.mvvmfx.InjectViewModel;
import de.saxsys.mvvmfx.JavaView;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.SelectionMode;

//------------------------------------------------------------------------------
//    MemberFilterView - Mitgliederfilter View
//------------------------------------------------------------------------------

public class MemberFilterView extends TreeFilterView<Member> implements JavaView<MemberFilterVM> {

//--- private Class Variables ------------------------------------------------

  private RecursiveTreeItem<Member> rootItem;

//--- Attributes ------------------------------------------------------------

  @InjectViewModel
  private MemberFilterVM viewModel;

//--- public Methods ---------------------------------------------------------

  /**
   *  Do further initializations of the filter after load FXML and injection of attributes
   */
  @Override
  public void initialize() {
    super.initialize();
    getTreeView().getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
  }

//--- private Methods --------------------------------------------------------

  /**
   *  Return a dummy member as root-item of the member tree list for the filter view
   *  
   *  @return dummy member with id=root for filter list
   */
  @Override
  protected RecursiveTreeItem<Member> getRootItem() {
    // The root item is built once and cached, so repeated calls return the same tree and its
    // children are not rebuilt.
    if (rootItem == null) {
      Member root = new Member();
      // The id "root" is the marker that getMemberList and createTreeItemIcon test for; changing
      // it here breaks both.
      root.setId("root");
      root.setFirstName("Participant");
      root.setLastName("list");
      // Children are resolved per member through getMemberList, which gives the root all members
      // and every member an empty list, so the tree is one level deep.
      rootItem = new RecursiveTreeItem<>(root, this::createTreeItemIcon, this::getMemberList);
    }
    return rootItem;
  }

  @Override
  protected String itemText(Member member) {
    return member.getFirstName() + " " + member.getLastName();
  }

  /**
   *  Get the filtered member list if existing for this member
   */
  private ObservableList<Member> getMemberList(Member member) {
    // Only the root has children; any other member gets a new empty list, which keeps member items
    // as leaves.
    return "root".equals(member.getId())?viewModel.getMemberList():FXCollections.observableArrayList();
  }
}
