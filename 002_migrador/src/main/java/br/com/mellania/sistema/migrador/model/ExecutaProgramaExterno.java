package br.com.mellania.sistema.migrador.model;

import java.awt.Desktop;
import java.net.URI;

import javax.swing.JOptionPane;

/**
 * Abre programas externos do sistema (navegador).
 */
public class ExecutaProgramaExterno {

    private ExecutaProgramaExterno() {
    }

    /**
     * Abre a url no navegador padrão. Sem suporte do java.awt.Desktop, usa o xdg-open do sistema.
     */
    public static void abreUrlNoBrowser(String url) {
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(new URI(url));
            } else {
                new ProcessBuilder("xdg-open", url).start();
            }
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(null, "Não foi possível abrir o navegador: " + ex.getMessage(),
                    "Suporte", JOptionPane.ERROR_MESSAGE);
        }
    }
}
