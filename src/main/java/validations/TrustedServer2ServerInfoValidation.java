/*
 * Migrates the server repository file kept in the persistency directory, driven by system
 * properties read in init. init picks one of the Action values and fills the file fields that
 * validate, backupData, restoreBackup and applyPatch then rely on, so it must run first. validate
 * checks that the old file exists. applyPatch either deletes that file or rewrites it into the new
 * file, renaming the servidores_confiaveis element to servidores. backupData and restoreBackup
 * copy the old file to and from a backup directory under the temp directory.
 */
package validations;

import csbase.server.services.serverservice.ServerService;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import tecgraf.javautils.core.io.FileUtils;

import validations.util.ValidatorUtils;

/**
 * Classe responsável por validar o repositório de servidores confiáveis.
 */
public class TrustedServer2ServerInfoValidation extends AbstractValidation {

	// Propriedades utilizadas por esta validação.
	private static final String PERSISTENCY_DIR_PROPERTY = "Persistency.newDirectory";
	/**
	 * Names the file of the new repository, relative to the persistency directory.
	 */
	private static final String NEW_SERVER_REPOSITORY_PROPERTY = "ServerService.serverRepositoryName";
	/**
	 * Names the file of the old repository, relative to the persistency directory; if this
	 * property is absent, the validation is treated as not applicable.
	 */
	private static final String OLD_SERVER_REPOSITORY_PROPERTY = "ServerService.oldServerRepositoryName";
	/**
	 * Compared case-insensitively after trimming, so a value of " null " also matches.
	 */
	private static final String NULL_PROPERTY_VALUE = "NULL";

	// Diretório de backup.
	private File backupDir;

	// Diretório de persistencia.
	private String persistencyDirPath;

	// Repositório de servidores confiáveis (arquivo).
	private File oldServersRepositoryFile;

	/**
	 * Set only for CREATE_NEW_REPOSITORY; createNewRepositoryFile may replace it with a temporary
	 * file when both paths coincide.
	 */
	private File newServersRepositoryFile;

	// Ação a ser executada por esta validação.
	private Action action;

	/**
	 * Set only on the TERMINATE path in init, and read by getSuccessMessage.
	 */
	private String warning;

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean runsOnlyOnce() {
		// True for every action except TERMINATE, including a null action before init has run.
		if (action != Action.TERMINATE) {
			return true;
		}
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean init() {
		// Obtém a propriedade que define o diretório de persistência.
		this.persistencyDirPath = this
				.getMandatorySystemProperty(PERSISTENCY_DIR_PROPERTY);
		// A missing persistency directory makes init fail outright.
		if (persistencyDirPath == null) {
			return false;
		}
		String oldRepPath = this
				.getSystemProperty(OLD_SERVER_REPOSITORY_PROPERTY);
		// No old repository property: nothing to migrate, so the run stops with an explanatory
		// warning instead of failing.
		if (oldRepPath == null) {
			this.action = Action.TERMINATE;
			this.warning = "CONSIDEROU-SE, DEVIDO A AUSÊNCIA DA "
					+ "PROPRIEDADE " + OLD_SERVER_REPOSITORY_PROPERTY
					+ ", QUE O SERVIÇO DE SERVIDORES - "
					+ ServerService.class.getSimpleName() + " - NÃO ESTÁ OU NÃO ESTAVA SENDO "
					+ "UTILIZADO.";
			return true;
		}

		oldRepPath = oldRepPath.trim();
		// An old repository set to NULL means there is nothing to migrate;
		// oldServersRepositoryFile stays null.
		if (oldRepPath.equalsIgnoreCase(NULL_PROPERTY_VALUE)) {
			this.action = Action.VALIDATE_OK;
			return true;
		}
		// Plain concatenation: a directory "/data" and a value "servers.xml" give
		// "/data/servers.xml".
		this.oldServersRepositoryFile = new File(persistencyDirPath
				+ File.separator + oldRepPath);

		String newRepPath = this
				.getMandatorySystemProperty(NEW_SERVER_REPOSITORY_PROPERTY);
		// The new property is mandatory only once an old repository is configured.
		if (newRepPath == null) {
			return false;
		}
		newRepPath = newRepPath.trim();
		// A new repository set to NULL means the old file is only deleted, not converted.
		if (newRepPath.equalsIgnoreCase(NULL_PROPERTY_VALUE)) {
			this.action = Action.REMOVE_OLD_REPOSITORY;
		}
		else {
			this.newServersRepositoryFile = new File(persistencyDirPath
					+ File.separator + newRepPath);
			this.action = Action.CREATE_NEW_REPOSITORY;
		}

		// Definindo o diretório onde será gravado o backup dos dados que
		// serão alterados por esta validação.
		this.backupDir = new File(this.getTempDirPath() + File.separator
				+ this.getClass().getSimpleName());

		// backupDir is set only for the two patching actions.
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean validate() throws ValidationException {
		// These actions need no file checks and report the system as valid.
		if (action == Action.VALIDATE_OK || action == Action.TERMINATE) {
			return true;
		}
		// Both patching actions need the old file, so its absence is an error rather than a skip.
		if (!oldServersRepositoryFile.exists()) {
			String errmsg = "Erro obtendo o antigo repositório do serviço de servidores.\n"
					+ "O arquivo '%s' não foi encontrado.";
			throw new ValidationException(
					String.format(errmsg, oldServersRepositoryFile.getAbsolutePath()));
		}
		// Não faz outras validações além dessa.
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String getStartMessage() {
		StringBuilder sb = new StringBuilder();
		sb.append("Criando um novo repositório de servidores apontado pela propriedade ")
				.append(NEW_SERVER_REPOSITORY_PROPERTY)
				.append(". O conteúdo deste repositório será copiado do repositório apontado " +
						"pela propriedade ").append(OLD_SERVER_REPOSITORY_PROPERTY)
				.append(", porém com o elemento <servidores_confiaveis> renomeado para <servidores>");
		return sb.toString();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void getSpecificFailureMessage(Status status, List<String> errors) {
		// Adds one line per failure status; any unlisted status is reported as invalid.
		switch (status) {
		case INIT_FAILED:
			errors.add("*** FALHA NA INICIALIZAÇÃO");
			break;
		case VALIDATION_FAILED:
			errors.add("*** O REPOSITÓRIO DE SERVIDORES AINDA NÃO FOI ALTERADO.");
			break;
		case PATCH_FAILED:
			errors
					.add("*** OCORREU UM ERRO AO TENTAR ALTERAR O REPOSITÓRIO DE SERVIDORES.");
			break;
		default:
			errors.add("ESTADO INVÁLIDO: " + status.toString());
			break;
		}
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	protected String getSuccessMessage(Status status) {
		String className = this.getClass().getSimpleName();
		switch (status) {
		case VALIDATION_OK:
			// This inner switch has no case for the patching actions, so they fall through to the
			// inconsistent-state message below.
			switch (this.action) {
			case VALIDATE_OK:
				return "O REPOSITÓRIO DE SERVIDORES JÁ ESTÁ ALTERADO.";
			case TERMINATE:
				if (warning != null) {
					String fmt = "O VALIDADOR %s FOI INTERROMPIDO. %s";
					return String.format(fmt, className, warning);
				}
				else {
					String fmt = "O VALIDADOR %s FOI INTERROMPIDO (SEM MOTIVO).";
					return String.format(fmt, className);
				}
			}
			return "O SISTEMA FOI CONSIDERADO VÁLIDO, PORÉM O VALIDADOR "
					+ "ESTÁ EM UM ESTADO INCONSISTENTE " + action.name() + ".";
		case PATCH_OK:
			return "*** O REPOSITÓRIO DE SERVIDORES FOI ALTERADO COM SUCESSO.";
		}
		return "ESTADO INVÁLIDO: " + status.toString();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean backupData() {
		// Garantindo que o diretório de backup será criado.
		if (!backupDir.exists() && !backupDir.mkdirs()) {
			logger.severe("Erro criando diretório de backup '"
					+ backupDir.getAbsolutePath() + "'");
			return false;
		}
		// Copies the old file into the backup directory under the same name; nothing is copied
		// when it is null or absent.
		if (oldServersRepositoryFile != null && oldServersRepositoryFile.exists()) {
			File bkpRepository = new File(backupDir, oldServersRepositoryFile.getName());
			// Salvando o backup do repositório.
			if (!ValidatorUtils.copyFile(oldServersRepositoryFile, bkpRepository, logger, true)) {
				logger.severe(String.format("Erro salvando o backup do arquivo '%s' no diretório '%s'.",
						oldServersRepositoryFile.getAbsolutePath(), backupDir.getAbsolutePath()));
				return false;
			}
		}
		return true;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean restoreBackup() {
		if (!backupDir.exists()) {
			logger.severe("Erro, o diretório de backup '"
					+ backupDir.getAbsolutePath() + "' não foi encontrado.");
			return false;
		}
		// The backup is copied back only while the old file still exists; the backup directory is
		// deleted afterwards in either case.
		if ((oldServersRepositoryFile != null) && oldServersRepositoryFile.exists()) {
			File bkpRepository = new File(backupDir, oldServersRepositoryFile.getName());
			if (!ValidatorUtils.copyFile(bkpRepository, oldServersRepositoryFile, logger, true)) {
				logger.severe(String.format("Erro restaurando arquivo '%s' para o diretório '%s'",
						bkpRepository.getAbsolutePath(), oldServersRepositoryFile.getParent()));
				return false;
			}
		}
		FileUtils.delete(backupDir);
		return true;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean applyPatch() {
		switch (action) {
		case REMOVE_OLD_REPOSITORY:
			// The result of File.delete becomes the patch result.
			return oldServersRepositoryFile.delete();
		case CREATE_NEW_REPOSITORY:
			return this.createNewRepositoryFile();
		default:
			logger.severe(String.format("Erro, ação %s não implementada.", action.name()));
			return false;
		}
	}
	
	/**
	 * Cria o novo arquivo de repositório, já alterado para a v2.
	 * @return true se o arquivo foi criado e colocado na posição correta com sucesso.
	 *      Ou false se houve falha em algum momento.
	 */
	private boolean createNewRepositoryFile() {
		// Compares path strings, so the same property value for both repositories selects the
		// in-place path.
		boolean sameFile =
				oldServersRepositoryFile.getPath().equals(newServersRepositoryFile.getPath());
		if (sameFile) {
			// For "servers.xml" this gives a temp file like "servers.xml.123.tmp" in the same
			// directory, which the rename later moves over the old file.
			String tmpPrefix = oldServersRepositoryFile.getName() + ".";
			String tmpSuffix = ".tmp";
			File tmpDir = oldServersRepositoryFile.getParentFile();
			try {
				newServersRepositoryFile = File.createTempFile(tmpPrefix, tmpSuffix, tmpDir);
			}
			catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			// Removes the temporary file at JVM exit if it is still at that path, i.e. when the
			// rename below does not happen.
			newServersRepositoryFile.deleteOnExit();
		}
		BufferedReader in = null;
		BufferedWriter out = null;
		try {
			in = new BufferedReader(new FileReader(oldServersRepositoryFile));
			out = new BufferedWriter(new FileWriter(newServersRepositoryFile));
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				// Line by line, "<servidores_confiaveis>" becomes "<servidores>" and
				// "</servidores_confiaveis>" becomes "</servidores>"; a tag with attributes does
				// not match because ">" must follow the name. Lines are rewritten with the
				// platform line separator.
				out.write(line.replaceAll("(</?)servidores_confiaveis>", "$1servidores>"));
				out.newLine();
			}
			out.flush();
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		finally {
			// Both streams are closed whatever happened; close errors are logged but do not change
			// the result.
			if (in != null) {
				try {
					in.close();
				}
				catch (Exception e) {
					logger.exception("Erro tentando fechar o arquivo '"
						+ oldServersRepositoryFile.getAbsolutePath() + "'", e);
				}
			}
			if (out != null) {
				try {
					out.close();
				}
				catch (Exception e) {
					logger.exception("Erro tentando fechar o arquivo '"
						+ newServersRepositoryFile.getAbsolutePath() + "'", e);
				}
			}
		}
		// In-place case: the converted temp file replaces the old one, and the rename result
		// decides success.
		if (sameFile) {
			return newServersRepositoryFile.renameTo(oldServersRepositoryFile);
		}
		// A failed delete of the old file is only logged; the new file already exists, so the
		// patch still counts as successful.
		if (!oldServersRepositoryFile.delete()) {
			logger.warning(String.format("Erro removendo o antigo repositório "
					+ "representado pelo arquivo '%s'.", oldServersRepositoryFile.getAbsolutePath()));
		}
		return true;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void finish() {
	}
	
	/**
	 * Chosen once in init; applyPatch handles only the first two, the last two mean no change is
	 * made.
	 */
	private enum Action {
		REMOVE_OLD_REPOSITORY,
		CREATE_NEW_REPOSITORY,
		VALIDATE_OK,
		TERMINATE,
	}
}
