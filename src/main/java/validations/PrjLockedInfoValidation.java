/*
 * Converts the locked-projects text file in the projects directory from "/"-separated fields to
 * ";"-separated fields, keeping the first "/" between the user and the project name. init locates
 * the file and its backup copy, validate reads and converts every line into memory, and applyPatch
 * writes those lines back over the file, so validate must run before applyPatch. backupData and
 * restoreBackup copy the file to and from the backup directory. A missing projects directory or a
 * missing file means there is nothing to convert.
 */
package validations;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import validations.util.ValidatorUtils;

/**
 * Validação que converte o arquivo texto com os projetos bloqueados.<br>
 * 
 * Etapas:<br>
 * 
 * 1) Converte o "/" de separação dos campos para ";", mantendo o primeiro "/"
 * (separação do usuário do nome do projeto)
 */
public class PrjLockedInfoValidation extends AbstractValidation {

	/////////////////////////////////////////////////////////////////////////////////

	private static String TARGET_FILE = "locked_projects.csbase";

	/////////////////////////////////////////////////////////////////////////////////

	private File targetFile;
	private File backupFile;
	/**
	 * Converted lines produced by validate and consumed by applyPatch; stays null until validate
	 * reads the file.
	 */
	private List<String> lines;

	/////////////////////////////////////////////////////////////////////////////////

	protected boolean init() {

		File projectDir = getProjectDir();

		// Without a projects directory both files stay null, which validate treats as nothing to
		// convert.
		if (projectDir != null) {
			targetFile = new File(projectDir, TARGET_FILE);
			backupFile = new File(getBackupDirPath() + "/" + TARGET_FILE);
		}

		return true;
	}

	protected String getStartMessage() {
		return "Convertendo informa\u00e7\u00f5es sobre projetos bloqueados.";
	}

	protected boolean runsOnlyOnce() {
		return true;
	}

	protected void getSpecificFailureMessage(Status inputStatus,
			List<String> errors) {
		switch (inputStatus) {
		case VALIDATION_FAILED:
			errors.add("Erro na valida\u00e7\u00e3o do arquivo de projetos bloqueados.");
			break;
		case PATCH_FAILED:
			errors
					.add("Erro na convers\u00e3o do arquivo de projetos bloqueados.");
			break;
		default:
			errors.add("Estado inv\u00e1lido: " + inputStatus.toString());
		}
	}

	protected String getSuccessMessage(Status inputStatus) {
		switch (inputStatus) {
		case VALIDATION_OK:
			return "N\u00e3o h\u00e1 convers\u00f5es a fazer.";
		case PATCH_OK:
			return "Informa\u00e7\u00f5es convertidas.";
		default:
			return "Estado inv\u00e1lido: " + inputStatus.toString();
		}
	}

	protected boolean validate() throws ValidationException {

		// se não houver arquivo para converter então apenas retorna true
		if (targetFile == null || !targetFile.exists()) {
			return true;
		}

		lines = new ArrayList<String>();

		BufferedReader in = null;
		try {
			in = new BufferedReader(new FileReader(targetFile));

			String line;
			while ((line = in.readLine()) != null) {

				line = line.trim();

				if (line.isEmpty()) {
					continue;
				}

				// Lines ending in ";" are taken as already converted and kept as read; lines
				// ending in neither ";" nor "/" abort validation.
				if (!line.endsWith(";")) {
					if (!line.endsWith("/")) {
						throw new ValidationException("Arquivo inv\u00e1lido: detectada linha com formato inv\u00e1lido: ["
								+ line + "]");
					}

					// entra aqui se o caracter de separação ainda for '/'
					// re-substitui o primeiro (separação do usuário)
					line = line.replaceFirst("/", "#");
					// The first "/" was hidden as "#" so only the later ones become ";", e.g.
					// "ana/proj/x/" becomes "ana#proj/x/", then "ana#proj;x;", then "ana/proj;x;".
					line = line.replace("/", ";");
					line = line.replaceFirst("#", "/");
				} else {
					// já convertida, loga e apenas carrega a linha
					logger.log(Level.INFO, "Linha j\u00e1 convertida: " + line);
				}

				lines.add(line);
			}
			in.close();

		} catch (IOException e) {
			throw new ValidationException("Falha de I/O.", e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					throw new ValidationException("Falha de I/O no fechamento do arquivo.", e);
				}
			}
		}

		// Any non-empty line, even one already converted, makes this return false, so applyPatch
		// rewrites the file from the in-memory lines.
		if (lines.size() == 0) {
			return true;
		}
		return false;
	}

	protected boolean backupData() {
		return ValidatorUtils.copyFile(targetFile, backupFile, logger, false);
	}

	protected boolean restoreBackup() {
		return ValidatorUtils.copyFile(backupFile, targetFile, logger, false);
	}

	/**
	 * Ação de patch.
	 */
	protected boolean applyPatch() {
		try {
			// FileWriter truncates the file, and each line is written followed by the platform
			// line separator; the original content survives only in the backup.
			BufferedWriter out = new BufferedWriter(new FileWriter(targetFile));
			for (String line : lines) {
				out.write(line);
				out.newLine();
			}
			out.close();
			
			return true;
		} catch (IOException e) {
			logger.log(Level.SEVERE, e.getLocalizedMessage(), e);
			return false;
		}
	}

	protected void finish() {
	}

}
