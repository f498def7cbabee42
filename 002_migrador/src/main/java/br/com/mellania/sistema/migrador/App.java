/*
 * Launches the migrator, building its controller on the Swing event dispatch thread.
 */
package br.com.mellania.sistema.migrador;

import br.com.mellania.sistema.migrador.controller.MigradorController;

import java.awt.EventQueue;

public class App {

    public static void main(String[] args) {
        EventQueue.invokeLater(() -> new MigradorController().construir());
    }
}
