/*
 * Starts the program by building and showing the backup window through its controller on the Swing
 * event thread.
 */
package br.com.mellania.sistema.backup;

import br.com.mellania.sistema.backup.controller.BackupDatabaseController;

import java.awt.EventQueue;

public class App {

    public static void main(String[] args) {
        EventQueue.invokeLater(() -> new BackupDatabaseController().construir());
    }
}
