package csbase.logic;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Informações de um projeto, gravadas no seu arquivo de controle
 * (*.csbase_project_info). Esta é a versão 1 do registro.
 */
public class CommonProjectInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Atributos do projeto. */
    private Map<String, Object> attributes = new HashMap<String, Object>();

    /**
     * Obtém um atributo do projeto.
     * 
     * @param name Nome do atributo
     * @return Valor do atributo, ou null se não existir
     */
    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    /**
     * Obtém os atributos do projeto. Alterações no mapa alteram o projeto.
     * 
     * @return Mapa de atributos
     */
    public Map<String, Object> getAttributes() {
        return attributes;
    }
}
