/*
 * Gives a text field its own right-click menu with cut, copy, paste and select-all, each item
 * acting directly on that field, and shows the menu at the click point when a mouse event is the
 * platform's popup trigger.
 */
package br.com.mellania.sistema.backup.model;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.text.JTextComponent;

/**
 * Menu do botão direito (recortar, copiar, colar e selecionar tudo) para campos de texto.
 */
public class PopUp {

    public void adicionarMenu(JTextComponent campo) {
        JPopupMenu menu = new JPopupMenu();

        JMenuItem recortar = new JMenuItem("Recortar");
        recortar.addActionListener(e -> campo.cut());
        menu.add(recortar);

        JMenuItem copiar = new JMenuItem("Copiar");
        copiar.addActionListener(e -> campo.copy());
        menu.add(copiar);

        JMenuItem colar = new JMenuItem("Colar");
        colar.addActionListener(e -> campo.paste());
        menu.add(colar);

        menu.addSeparator();

        // This is the fifth child of the menu (index 4, after three items and the separator); the
        // test helper clicks it by that index.
        JMenuItem selecionarTudo = new JMenuItem("Selecionar tudo");
        selecionarTudo.addActionListener(e -> campo.selectAll());
        menu.add(selecionarTudo);

        // O gatilho do menu muda conforme o sistema (pressed no Linux, released no Windows).
        campo.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                mostrar(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                mostrar(e);
            }

            private void mostrar(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    // The clicked field takes focus before the menu opens over it at the event's
                    // coordinates, which are relative to the field.
                    campo.requestFocus();
                    menu.show(campo, e.getX(), e.getY());
                }
            }
        });
    }
}
