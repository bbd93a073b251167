package csbase.logic;

import java.util.Set;

/**
 * Permissões de compartilhamento de um projeto, guardadas nos atributos do
 * projeto.
 */
public class ProjectPermissions {

    /** Tipos de compartilhamento de um projeto. */
    public enum SharingType {
        /** Só o dono tem acesso. */
        PRIVATE,
        /** Todos têm acesso somente de leitura. */
        ALL_RO,
        /** Todos têm acesso de leitura e escrita. */
        ALL_RW,
        /** Só os usuários indicados têm acesso. */
        PARTIAL
    }

    /** Atributo com o tipo de compartilhamento. */
    private static final String SHARING_TYPE_KEY = "SHARING_TYPE";

    /** Atributo com os usuários de acesso somente de leitura. */
    private static final String USERS_RO_KEY = "USERS_RO";

    /** Atributo com os usuários de acesso de leitura e escrita. */
    private static final String USERS_RW_KEY = "USERS_RW";

    /**
     * Obtém o tipo de compartilhamento de um projeto.
     * 
     * @param info Informações do projeto
     * @return Tipo de compartilhamento
     * @throws IllegalStateException se o projeto não tem tipo de
     *         compartilhamento
     */
    public static SharingType getSharingType(CommonProjectInfo info) {
        SharingType type = (SharingType) info.getAttribute(SHARING_TYPE_KEY);
        if (type == null) {
            throw new IllegalStateException(
                    "Projeto sem tipo de compartilhamento");
        }
        return type;
    }

    /**
     * Define o tipo de compartilhamento de um projeto.
     * 
     * @param info Informações do projeto
     * @param type Tipo de compartilhamento
     */
    public static void setSharingType(CommonProjectInfo info, SharingType type) {
        info.getAttributes().put(SHARING_TYPE_KEY, type);
    }

    /**
     * Define os usuários de um projeto compartilhado.
     * 
     * @param info Informações do projeto
     * @param users Usuários
     * @param readOnly true para os usuários de acesso somente de leitura
     */
    public static void setUsers(CommonProjectInfo info, Set<Object> users,
            boolean readOnly) {
        info.getAttributes().put(readOnly ? USERS_RO_KEY : USERS_RW_KEY, users);
    }
}
