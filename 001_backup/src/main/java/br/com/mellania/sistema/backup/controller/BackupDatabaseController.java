/*
 * Wires the backup window once at startup: it creates one view and hands that same instance to the
 * helper-method and event objects. construir() must run on the event thread, and it fills the
 * operation list, registers menus and events, then shows the window.
 */
package br.com.mellania.sistema.backup.controller;

import br.com.mellania.sistema.backup.model.MudaIconeJframe;
import br.com.mellania.sistema.backup.view.BackupDatabaseGUI;

import javax.swing.DefaultComboBoxModel;

public class BackupDatabaseController {

    private final BackupDatabaseGUI view = new BackupDatabaseGUI();
    private final BackupDatabaseMetodos backupDatabaseMetodos = new BackupDatabaseMetodos(view);
    private final BackupDatabaseEventos backupDatabaseEventos = new BackupDatabaseEventos(view);

    /**
     * Only fills an empty list, so any options already set on the view are kept. Index 1 is the
     * restore option, which is the index BackupDatabaseMetodos checks.
     */
    private void garantirOpcoesDeOperacao() {
        if (view.jComboBoxOperacao.getItemCount() == 0) {
            view.jComboBoxOperacao.setModel(new DefaultComboBoxModel<>(new String[] {
                    "Backup (exportar para .zip)",
                    "Restauração (importar de .zip)"
            }));
        }
    }

    public void construir() {
        garantirOpcoesDeOperacao();
        backupDatabaseMetodos.addPopUpMenu();
        // The event object receives the methods object before addEventos runs, so the handlers it
        // registers can reach it.
        backupDatabaseEventos.setBackupDatabaseMetodos(backupDatabaseMetodos);
        backupDatabaseEventos.addEventos();
        new MudaIconeJframe().alterar("backup32x", view);
        view.setLocationRelativeTo(null);
        view.setVisible(true);
        view.jTextFieldServidor.requestFocus();
    }
}
