/*
 * Builds the migration window and wires its helpers together. The constructor gives one shared
 * MigradorGUI to both the action helper and the event helper. construir then finishes setup and
 * shows the window.
 */
package br.com.mellania.sistema.migrador.controller;

import br.com.mellania.sistema.backup.model.MudaIconeJframe;
import br.com.mellania.sistema.migrador.view.MigradorGUI;

public class MigradorController {

    private final MigradorGUI view;
    private final MigradorMetodos migradorMetodos;
    private final MigradorEventos migradorEventos;

    public MigradorController() {
        this.view = new MigradorGUI();
        this.migradorMetodos = new MigradorMetodos(view);
        this.migradorEventos = new MigradorEventos(view);
    }

    public void construir() {
        migradorMetodos.addPopUpMenu();
        // The event handlers read this reference only when a control fires, so it must be set
        // before the window becomes visible.
        migradorEventos.setMigradorMetodos(migradorMetodos);
        migradorEventos.addEventos();

        new MudaIconeJframe().alterar("backup32x", view);

        view.setVisible(true);
        view.jTextFieldCaminhoDerby.requestFocus();
    }
}
