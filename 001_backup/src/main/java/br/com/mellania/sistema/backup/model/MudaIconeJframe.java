package br.com.mellania.sistema.backup.model;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

/**
 * Troca o ícone da janela pelo arquivo /icones/&lt;nome&gt;.png do classpath.
 */
public class MudaIconeJframe {

    public void alterar(String nome, JFrame janela) {
        janela.setIconImage(new ImageIcon(getClass().getResource("/icones/" + nome + ".png")).getImage());
    }
}
