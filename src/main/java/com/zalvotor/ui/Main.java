package com.zalvotor.ui;

import javafx.application.Application;

public class Main {
    public static void main(String[] args) {
        // Launching ZalvoTorApp through this separate class keeps main outside the Application
        // subclass.
        Application.launch(ZalvoTorApp.class );
    }
}
