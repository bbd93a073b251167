package validations;

import csbase.logic.CommonProjectInfo;
import csbase.util.FileSystemUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import validations.util.ValidatorUtils;

/**
 * Validação que converte os arquivos de controle dos projetos da versão 0 para
 * a versão 1.
 */
public class PrjInfoValidation extends AbstractValidation {

	/////////////////////////////////////////////////////////////////////////////////

	private static final String CONTROL_FILE_SUFFIX = ".csbase_project_info";

	private List<File> allFiles = new ArrayList<File>();

	/** Indica se a convers\u00e3o de algum arquivo de controle falhou. */
	private boolean patchFailed = false;

	/**
	 * Two separate loaders are needed because both resources define the same class name, and one
	 * ClassLoader cannot define a name twice.
	 */
	private Loader loaderV0 = new Loader();
	private Loader loaderV1 = new Loader();

	/////////////////////////////////////////////////////////////////////////////////

	protected boolean init() {
		return true;
	}

	protected String getStartMessage() {
		return "Convertendo arquivos de controle dos projetos.";
	}

	protected boolean runsOnlyOnce() {
		return true;
	}

	protected void getSpecificFailureMessage(Status inputStatus,
			List<String> errors) {
		switch (inputStatus) {
		case PATCH_FAILED:
			errors
					.add("Erro na convers\u00e3o dos arquivos de controle dos projetos.");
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
		findFiles();
		// Returning false means project control files were found and a patch is needed. An empty
		// list means there is nothing to convert.
		if (allFiles.size() == 0) {
			return true;
		}
		return false;
	}

	private void findFiles() {

		File baseProjectDir = getProjectDir();
		if (baseProjectDir == null) {
			return;
		}

		File[] usersProjects = FileSystemUtils.getSubDirs(baseProjectDir);
		if (usersProjects == null || usersProjects.length == 0) {
			String path = baseProjectDir.getAbsolutePath();
			logger.fine("Nada a converter em: " + path);
			return;
		}

		for (File userPrj : usersProjects) {
			File[] cfgFiles = getProjectControlFilesForUser(userPrj);
			// Only regular files directly inside each user directory whose names end with
			// CONTROL_FILE_SUFFIX are collected.
			if (cfgFiles.length != 0) {
				// aqui estamos achando arquivos de projetos desse usuário
				for (File cfgFile : cfgFiles) {
					allFiles.add(cfgFile);
				}
			} else {
				// aqui não achamos nada a analisar para esse usuário
				String path = userPrj.getAbsolutePath();
				logger.fine("Nenhum projeto a converter em:" + path);
			}
		}

	}

	protected boolean backupData() {
		try {
			for (File file : allFiles) {
				File projectFile = file.getParentFile();
				File userPrjsFile = projectFile.getParentFile();

				// The backup path is the backup directory, then the name of the file's directory,
				// then the name of that directory's parent. restoreBackup rebuilds the same path,
				// so both must keep this order.
				File targetDir = new File(getBackupDirPath());
				targetDir = new File(targetDir, projectFile.getName());
				targetDir = new File(targetDir, userPrjsFile.getName());

				if (!targetDir.exists()) {
					targetDir.mkdirs();
				}

				ValidatorUtils.copyFile(file, targetDir, logger, false);
			}
			return true;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Erro ao gerar backup.", e);
			return false;
		}
	}

	/**
	 * Restaura o estado original dos arquivos convertidos.
	 * 
	 * @return o estado de sucesso da operação.
	 */
	protected boolean restoreBackup() {
		try {
			for (File file : allFiles) {

				File projectFile = file.getParentFile();
				File userPrjsFile = projectFile.getParentFile();

				File sourceFile = new File(getBackupDirPath());
				sourceFile = new File(sourceFile, projectFile.getName());
				sourceFile = new File(sourceFile, userPrjsFile.getName());
				sourceFile = new File(sourceFile, file.getName());

				ValidatorUtils.copyFile(sourceFile, file, logger, false);
			}
			return true;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Erro ao restaurar backup.", e);
			return false;
		}
	}

	/**
	 * Ação de patch.
	 * 
	 * @return o estado de sucesso da operação.
	 */
	protected boolean applyPatch() {

		int nProjs = 0;

		File baseProjectDir = getProjectDir();
		// The directories are scanned again here instead of using allFiles.
		File[] usersProjects = FileSystemUtils.getSubDirs(baseProjectDir);
		if (usersProjects == null || usersProjects.length == 0) {
			String path = baseProjectDir.getAbsolutePath();
			logger.fine("Nada a converter em: " + path);
			return true;
		}

		for (File userPrj : usersProjects) {
			logger.fine("Convertendo projetos de " + userPrj.getName());
			// The count carries over from one user to the next, so progress messages fall on
			// overall multiples of 100.
			nProjs = patchUserDir(userPrj, nProjs);
		}

		logger.toConsole(" - Total de " + nProjs + " projetos analisados.");
		return !patchFailed;
	}

	/**
	 * Processa os projetos de um usuário.
	 * 
	 * @param userDir
	 *            o diretório do usuário.
	 * @param index
	 *            o número de projetos já analisados.
	 * @return o número de projetos analisados, incluindo os deste usuário.
	 */
	private int patchUserDir(File userDir, int index) {

		int i = index;

		File[] cfgFiles = getProjectControlFilesForUser(userDir);
		if (cfgFiles.length == 0) {
			// aqui não achamos nada a analisar para esse usuário
			String path = userDir.getAbsolutePath();
			logger.fine("Nenhum projeto a converter em:" + path);
			return i;
		}

		// aqui estamos achando arquivos de projetos desse usuário
		for (File cfgFile : cfgFiles) {
			patchFile(cfgFile);

			i++;

			// For example, a count of 250 spread over several users prints at 100 and 200.
			if (i % 100 == 0) {
				logger.toConsole(" - " + i + " projetos analisados.");
			}
		}

		return i;
	}

	/**
	 * Obtém os arquivos de controle de projetos de um usuário.
	 * 
	 * @param userDir
	 *            o diretório do usuário.
	 * @return a lista de arquivos.
	 */
	private File[] getProjectControlFilesForUser(File userDir) {

		File[] cfgFiles = userDir.listFiles(new FileFilter() {
			public boolean accept(File pathname) {
				boolean isFile = pathname.isFile();
				String name = pathname.getName();

				if (isFile && name.endsWith(CONTROL_FILE_SUFFIX)) {
					return true;
				}
				return false;
			}
		});

		return cfgFiles;
	}

	private void patchFile(File cfgFile) {

		String cfgPath = cfgFile.getAbsolutePath();

		try {
			// tenta a conversão a partir da versão 0
			Class<?> c = loaderV0
					.getCPIClass(RESOURCE_DIR_NAME + "/CommonProjectInfo.v0.class");

			// The method is called on no instance, so convert(File) must be static in both
			// resource classes.
			Method m = c.getDeclaredMethod("convert", File.class);
			m.invoke(null, cfgFile);

		} catch (Throwable e) {

			// se converter para versão 0 falha então verifica se o arquivo já é
			// versão 1 (ou maior)
			FileInputStream fis = null;
			ObjectInputStream ois = null;
			try {
				fis = new FileInputStream(cfgFile);
				ois = new ObjectInputStream(fis);
				Object object = ois.readObject();
				ois.close();
				// This CommonProjectInfo comes from the application's own class loader, not from
				// either Loader. A file that reads back as it already has the current format and
				// is left untouched.
				if (object instanceof CommonProjectInfo) {
					logger.log(Level.FINE, "Desnecess\u00e1ria convers\u00e3o V1: " + cfgPath);
					return;
				}
				patchFailed = true;
				logger.log(Level.SEVERE,
						"Convers\u00e3o V0 n\u00e3o aplicada. Objeto lido com tipo: " + object.getClass() + " em "
								+ cfgPath);
			} catch (Throwable t) {
				patchFailed = true;
				logger.log(Level.SEVERE, "Convers\u00e3o V0 n\u00e3o aplicada: " + cfgPath, t);
				return;
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException ioe) {
						logger.log(Level.SEVERE, "Erro de close() de stream: " + cfgPath);
					}
				}
			}

			return;
		}

		try {
			// tenta a conversão para a versão 1
			Class<?> c = loaderV1
					.getCPIClass(RESOURCE_DIR_NAME + "/CommonProjectInfo.v1.class");

			Method m = c.getDeclaredMethod("convert", File.class);
			m.invoke(null, cfgFile);

		} catch (Throwable e) {
			patchFailed = true;
			logger.log(Level.SEVERE, "Falha na convers\u00e3o V1 " + cfgPath, e);
		}
	}

	protected void finish() {
	}

	/**
	 * Loader para carregar classes com mesmo nome (CPI) vindas de arquivos de
	 * classe diferentes.
	 */
	private class Loader extends ClassLoader {

		private Map<String, Class<?>> cache = new HashMap<String, Class<?>>();

		Class<?> getCPIClass(String filename) throws Exception {

			// The cache returns the class already defined for this resource. A second defineClass
			// for the same name in this loader would fail.
			Class<?> c = cache.get(filename);
			if (c != null) {
				return c;
			}

			InputStream is = PrjInfoValidation.this.getClass()
					.getResourceAsStream(filename);
			if (is == null) {
				// patchFile catches this as a failed version 0 conversion.
				throw new RuntimeException("Recurso [" + filename + "] n\u00e3o encontrado.");
			}

			ByteArrayOutputStream os = new ByteArrayOutputStream();
			try {
				while (true) {
					int b = is.read();
					if (b == -1) {
						break;
					}
					os.write(b);
				}
			} finally {
				is.close();
			}
			byte[] b = os.toByteArray();

			// The name is fixed, so each resource must really hold that class, or defineClass
			// fails.
			c = defineClass("csbase.logic.CommonProjectInfo", b, 0, b.length);
			cache.put(filename, c);

			return c;
		}
	}

}
