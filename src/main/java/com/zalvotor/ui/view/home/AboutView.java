package com.zalvotor.ui.view.home;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;

import javafx.fxml.FXML;
import javafx.scene.control.Label;

/**
 * @description An about view.
 */
public class AboutView implements FxmlView<AboutVM> {

	@FXML
	private Label appName;
	@FXML
	private Label version;
	@FXML
	private Label copyright;

	@InjectViewModel
	private AboutVM viewModel;

	@FXML
	public void initialize() {
		appName.setText("Zalvotor");
		// Plain concatenation, so a missing version shows as "Version: null".
		version.setText("Version: "+viewModel.getVersion());
		copyright.setText("\u00a9 2025 Zalvotor");
	}

}
