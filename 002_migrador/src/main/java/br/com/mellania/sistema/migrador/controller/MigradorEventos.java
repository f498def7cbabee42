/*
 * Attaches the window's listeners. Procurar opens the folder picker. Migrar runs three checks in
 * order and starts the migration only if all pass: no run in progress, the form is valid, and the
 * Derby source is available. Each failed check shows a dialog and stops. The support label opens a
 * web page. setMigradorMetodos must be called before addEventos fires any handler.
 */
package br.com.mellania.sistema.migrador.controller;

import br.com.mellania.sistema.migrador.model.ExecutaProgramaExterno;
import br.com.mellania.sistema.migrador.view.MigradorGUI;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JOptionPane;

public class MigradorEventos {

    private final MigradorGUI view;
    private MigradorMetodos migradorMetodos;

    public MigradorEventos(MigradorGUI view) {
        this.view = view;
    }

    public void setMigradorMetodos(MigradorMetodos migradorMetodos) {
        this.migradorMetodos = migradorMetodos;
    }

    public void addEventos() {
        view.jButtonProcurar.addActionListener(e -> migradorMetodos.procurarPastaDerby());

        view.jButtonMigrar.addActionListener(e -> {
            // Ignores clicks while a migration is running, so a second background run cannot start
            // on top of the first.
            if (view.isEmExecucao()) {
                return;
            }
            // A new validator on each click means the error message always reflects the current
            // field values.
            MigradorValidador migradorValidador = new MigradorValidador(view);
            if (!migradorValidador.isValido()) {
                JOptionPane.showMessageDialog(view, migradorValidador.getMensagensErro(),
                        "Migração", JOptionPane.WARNING_MESSAGE);
                return;
            }
            // A null result means Derby is usable. Any other value is the text shown in the error
            // dialog.
            String erroDerby = migradorMetodos.verificarDisponibilidadeDerby();
            if (erroDerby != null) {
                JOptionPane.showMessageDialog(view, erroDerby, "Banco Derby", JOptionPane.ERROR_MESSAGE);
                return;
            }
            migradorMetodos.migrar();
        });

        view.jLabrirSuporte.addMouseListener(new MouseListener() {
            @Override
            public void mouseClicked(MouseEvent e) {
            }

            @Override
            public void mousePressed(MouseEvent e) {
            }

            // The page opens on mouse release. The other mouse callbacks are left empty only
            // because the interface requires them.
            @Override
            public void mouseReleased(MouseEvent e) {
                ExecutaProgramaExterno.abreUrlNoBrowser("https://www.suporte.example/");
            }

            @Override
            public void mouseEntered(MouseEvent e) {
            }

            @Override
            public void mouseExited(MouseEvent e) {
            }
        });
    }
}
