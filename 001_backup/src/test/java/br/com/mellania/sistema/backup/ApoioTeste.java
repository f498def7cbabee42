/*
 * Shared helpers for the Swing tests: JDBC connections to the test MySQL server, running code on
 * the event dispatch thread, polling for a condition, and finding windows, dialogs and components.
 * The other tests open a window through its controller, drive it through naEdt, wait for results
 * with aguardar, and inspect modal dialogs opened by dialogoAberto.
 */
package br.com.mellania.sistema.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.function.BooleanSupplier;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.text.JTextComponent;

/**
 * Apoio dos testes: dados do MySQL de teste (propriedades mysql.servidor, mysql.porta,
 * mysql.usuario e mysql.senha, que apontam para esta máquina) e acesso às janelas.
 */
public final class ApoioTeste {

    public static final String SERVIDOR = System.getProperty("mysql.servidor", "localhost");
    public static final String PORTA = System.getProperty("mysql.porta", "3306");
    public static final String USUARIO = System.getProperty("mysql.usuario", "teste");
    public static final String SENHA = System.getProperty("mysql.senha", "teste");

    private ApoioTeste() {
    }

    /**
     * An empty banco gives a URL ending in "/", a connection with no default database, which the
     * backup tests use to drop and create their database.
     */
    public static Connection conexaoMysql(String banco) throws SQLException {
        return DriverManager.getConnection("jdbc:mysql://" + SERVIDOR + ":" + PORTA + "/" + banco
                + "?useSSL=false&allowPublicKeyRetrieval=true", USUARIO, SENHA);
    }

    /**
     * Blocks the caller until the action has run on the event dispatch thread; an exception thrown
     * inside it comes back wrapped by invokeAndWait.
     */
    public static void naEdt(Runnable acao) throws Exception {
        EventQueue.invokeAndWait(acao);
    }

    /**
     * Re-checks the condition on the event dispatch thread every 50 ms and fails with the
     * description once 60 000 ms have passed, so a condition that never holds ends the test after
     * about a minute.
     */
    public static void aguardar(BooleanSupplier condicao, String oQue) throws Exception {
        long limite = System.currentTimeMillis() + 60000;
        while (true) {
            // One-element array because the lambda cannot assign a local variable.
            boolean[] pronto = new boolean[1];
            naEdt(() -> pronto[0] = condicao.getAsBoolean());
            if (pronto[0]) {
                return;
            }
            if (System.currentTimeMillis() > limite) {
                throw new AssertionError("Tempo esgotado esperando: " + oQue);
            }
            Thread.sleep(50);
        }
    }

    /** Abre a janela pelo controlador e devolve o form que ele mostrou. */
    public static <T extends Frame> T abrirJanela(Class<T> tipo, Runnable construir) throws Exception {
        naEdt(construir);
        for (Frame frame : Frame.getFrames()) {
            if (tipo.isInstance(frame) && frame.isVisible()) {
                return tipo.cast(frame);
            }
        }
        throw new AssertionError("Janela não aberta: " + tipo.getSimpleName());
    }

    /** Executa a ação (que abre um diálogo modal) e devolve o diálogo aberto. */
    public static JDialog dialogoAberto(Runnable acao) throws Exception {
        // Uses invokeLater, not naEdt: an action that shows a modal dialog does not return until
        // the dialog closes, so waiting for it here would hang.
        EventQueue.invokeLater(acao);
        JDialog[] dialogo = new JDialog[1];
        aguardar(() -> {
            // If several dialogs are showing, the last one in the window list is kept.
            for (Window janela : Window.getWindows()) {
                if (janela instanceof JDialog && janela.isShowing()) {
                    dialogo[0] = (JDialog) janela;
                }
            }
            return dialogo[0] != null;
        }, "diálogo");
        return dialogo[0];
    }

    /** Cada campo tem o menu do botão direito, e o "Selecionar tudo" dele funciona. */
    public static void verificarMenus(JFrame janela, JTextComponent... campos) throws Exception {
        for (JTextComponent campo : campos) {
            naEdt(() -> {
                campo.setText("abc");
                // A synthetic right-button press flagged as popup trigger, which PopUp's
                // mousePressed turns into a visible menu.
                campo.dispatchEvent(new MouseEvent(campo, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                        InputEvent.BUTTON3_DOWN_MASK, 5, 5, 1, true, MouseEvent.BUTTON3));
                // Swing places a menu that fits inside the window in the frame's layered pane, so
                // it is searched there.
                JPopupMenu menu = componente(janela.getLayeredPane(), JPopupMenu.class);
                assertNotNull("menu do botão direito", menu);
                ((JMenuItem) menu.getComponent(4)).doClick();
                menu.setVisible(false);
                // Selecting all of "abc" leaves a selection of length 3.
                assertEquals(3, campo.getSelectionEnd() - campo.getSelectionStart());
                campo.setText("");
            });
        }
    }

    /** O primeiro componente do tipo dentro do container, ou null. */
    public static <T extends Component> T componente(Container container, Class<T> tipo) {
        // Depth-first: each child is tested before its own children, so the first match in that
        // order is returned.
        for (Component filho : container.getComponents()) {
            if (tipo.isInstance(filho)) {
                return tipo.cast(filho);
            }
            if (filho instanceof Container) {
                T achado = componente((Container) filho, tipo);
                if (achado != null) {
                    return achado;
                }
            }
        }
        return null;
    }
}
