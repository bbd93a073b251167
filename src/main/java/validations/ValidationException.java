package validations;

/**
 * Erro que impede uma validação de concluir a verificação dos dados.
 */
public class ValidationException extends Exception {

    /**
     * Cria a exceção.
     * 
     * @param message Mensagem de erro
     */
    public ValidationException(String message) {
        super(message);
    }

    /**
     * Cria a exceção.
     * 
     * @param message Mensagem de erro
     * @param cause Causa do erro
     */
    public ValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
