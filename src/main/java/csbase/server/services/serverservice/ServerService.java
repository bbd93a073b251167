package csbase.server.services.serverservice;

/**
 * Serviço de servidores, que mantém o repositório de servidores.
 */
public class ServerService {
}
