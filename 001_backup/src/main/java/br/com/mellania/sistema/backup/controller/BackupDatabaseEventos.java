/*
 * Wires the backup window's three controls to their actions: Procurar opens path selection,
 * changing the operation combo updates the form, and Executar validates the form before running.
 * The methods object is injected by setter after construction and is read only when an event
 * fires, so it must be set before the user can click.
 */
package br.com.mellania.sistema.backup.controller;

import br.com.mellania.sistema.backup.view.BackupDatabaseGUI;

import javax.swing.JOptionPane;

public class BackupDatabaseEventos {

    private final BackupDatabaseGUI view;
    private BackupDatabaseMetodos backupDatabaseMetodos;

    public BackupDatabaseEventos(BackupDatabaseGUI view) {
        this.view = view;
    }

    public void setBackupDatabaseMetodos(BackupDatabaseMetodos backupDatabaseMetodos) {
        this.backupDatabaseMetodos = backupDatabaseMetodos;
    }

    public void addEventos() {
        view.jButtonProcurar.addActionListener(e -> backupDatabaseMetodos.selecionarCaminho());

        view.jComboBoxOperacao.addActionListener(e -> backupDatabaseMetodos.atualizarOperacao());

        view.jButtonExecutar.addActionListener(e -> {
            // A second click during a run is ignored.
            if (view.isEmExecucao()) {
                return;
            }
            // A new validator per click reads the field values as they are at that moment; an
            // invalid form shows its messages as a warning and never reaches executar.
            BackupDatabaseValidador backupDatabaseValidador = new BackupDatabaseValidador(view);
            if (!backupDatabaseValidador.isValido()) {
                JOptionPane.showMessageDialog(view, backupDatabaseValidador.getMensagensErro(),
                        "Backup", JOptionPane.WARNING_MESSAGE);
                return;
            }
            backupDatabaseMetodos.executar();
        });
    }
}
