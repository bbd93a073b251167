package validations.util;

import java.io.PrintStream;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Logger das validações. Escreve as mensagens na saída padrão, uma por linha.
 * Mensagens FINE só aparecem no modo verboso.
 */
public class ValidationsLogger extends Logger {

    private static final String SECTION_SEPARATOR =
            "==============================================================";

    private static final String SEPARATOR =
            "--------------------------------------------------------------";

    /**
     * Cria o logger.
     * 
     * @param verbose true para mostrar também as mensagens FINE
     */
    public ValidationsLogger(boolean verbose) {
        super(ValidationsLogger.class.getName(), null);
        setUseParentHandlers(false);
        setLevel(verbose ? Level.FINE : Level.INFO);
        addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                PrintStream out = System.out;
                out.println(record.getMessage());
                for (Throwable t = record.getThrown(); t != null; t = t.getCause()) {
                    out.println("    " + t);
                }
            }

            @Override
            public void flush() {
                System.out.flush();
            }

            @Override
            public void close() {
            }
        });
    }

    /**
     * Registra um separador de seções.
     * 
     * @param level Nível da mensagem
     */
    public void sectionSeparator(Level level) {
        log(level, SECTION_SEPARATOR);
    }

    /**
     * Registra um separador simples.
     * 
     * @param level Nível da mensagem
     */
    public void separator(Level level) {
        log(level, SEPARATOR);
    }

    /**
     * Registra uma exceção.
     * 
     * @param e Exceção
     */
    public void exception(Throwable e) {
        exception("Erro:", e);
    }

    /**
     * Registra uma exceção com uma mensagem.
     * 
     * @param message Mensagem
     * @param e Exceção
     */
    public void exception(String message, Throwable e) {
        log(Level.SEVERE, message, e);
    }

    /**
     * Escreve uma mensagem na saída padrão, qualquer que seja o nível do
     * logger.
     * 
     * @param message Mensagem
     */
    public void toConsole(String message) {
        System.out.println(message);
    }
}
