package validations;

import csbase.logic.CommonProjectInfo;
import csbase.logic.ProjectPermissions;
import csbase.util.FileSystemUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import tecgraf.javautils.core.io.FileUtils;

import validations.util.ValidatorUtils;

/**
 * Converts project control files from the old IS_PUBLIC, IS_READ_ONLY and USERS attributes to a
 * single sharing type kept through ProjectPermissions. A file counts as current exactly when
 * ProjectPermissions.getSharingType does not throw IllegalStateException for it.
 */
public class PrjPermsValidation extends AbstractValidation {
  /** Sufixo do arquivo de controle de projetos. */
  private static final String CONTROL_FILE_SUFFIX = ".csbase_project_info";
  
  /**
   * Primeiro nível de identação para escrita de mensagens de log.
   */
  private static final String IDENT1 = "    ";
  
  /**
   * Segundo nível de identação para escrita de mensagens de log.
   */
  private static final String IDENT2 = IDENT1 + IDENT1;
  
  /**
   * Old-format attribute keys. fixPerms removes the keys it handles once the sharing type is set.
   */
  private static final String OLD_IS_PUBLIC_KEY = "IS_PUBLIC";
  private static final String OLD_IS_READ_ONLY_KEY = "IS_READ_ONLY";
  private static final String OLD_USERS_KEY = "USERS";
  
  /** Diretório base que contém os projetos. */
  private File baseProjectDir;
  
  /**
   * Procura por projetos antigos no diretório passado
   * @param userDir Diretório com os projetos (arquivos de controle).
   * @return {@code true} se validação obtida através do diretório passado
   * for bem sucedida.
   * @throws ValidationException em caso de erro de validação.
   */
  private boolean validateUserDir(File userDir) throws ValidationException {
    // listFiles returns null when the path is not a directory or cannot be read. That case is
    // treated like an empty directory and counts as valid.
    File[] cfgFiles = getProjectControlFilesForUser(userDir);
    if (cfgFiles == null || cfgFiles.length == 0) {
      String path = userDir.getAbsolutePath();
      logger.fine("Nada encontrado para validar em:" + path);
      return true;
    }
    boolean result = true;
    // Validation goes on after finding an old-format project, so every project in the directory
    // gets logged. Only a read error aborts, and it does so as a ValidationException.
    for (File cfgFile : cfgFiles) {
      String prjName = getPrjNameFromCfgFile(cfgFile);
      try {
        if (validate(cfgFile)) {
          logger.fine(String.format(IDENT1 + "%s ... OK", prjName));
        }
        else {
          logger.fine(String.format(IDENT1 + "%s ... CONVERTER", prjName));
          result = false;
        }
      } catch (IOException e) {
        String err = String.format("Erro lendo configuração: %s", prjName);
        throw new ValidationException(err, e);
      }
    }
    return result;
  }
  

  /**
   * Converte os projetos antigos encontrados no diretório passado.
   * @param userDir Diretório com os projetos (arquivos de controle).
   * @return {@code true} se o processamento do diretório passado for bem
   * sucedido.
   */
  private boolean processUserDir(File userDir) {
    File[] cfgFiles = getProjectControlFilesForUser(userDir);
    if (cfgFiles == null || cfgFiles.length == 0) {
      String path = userDir.getAbsolutePath();
      logger.fine("Nada encontrado para processar em:" + path);
      return true;
    }
    
    int converted = 0;
    int alreadyConverted = 0;
    boolean succeeded = true;

    for (File cfgFile : cfgFiles) {
      String prjName = getPrjNameFromCfgFile(cfgFile);
      
      try {
        if (validate(cfgFile)) {
          alreadyConverted++;
        }
        else {
          // This is incremented before fixPerms runs, so a project whose conversion fails is still
          // counted in the log line below.
          converted++;
          logger.fine(String.format(IDENT1 + "projeto '%s'", prjName));
          if (!fixPerms(cfgFile)) {
            succeeded = false;
            // The first failure stops this user directory. Later control files are left untouched,
            // and applyPatch then stops at this user as well.
            break;
          }
        }
      } 
      catch (ValidationException e) {
        logger.exception("Erro validando configuração do projeto " + prjName, e);
        succeeded = false;
        break;
      } catch (IOException e) {
        logger.exception("Erro convertendo configuração do projeto" + prjName, e);
        succeeded = false;
        break;
      }
      
    }

    // %10s pads short user names on the left to 10 characters and leaves longer names untruncated.
    String msgPrefix = String.format("Usuário %10s :", userDir.getName());
    // On success every file is counted; on failure only the files that needed conversion are
    // counted, including the one that failed. Example: files A (current), B (converted) and C
    // (fails) give converted=2 and alreadyConverted=1, so the log reads "2 de 3".
    int count = succeeded ? (alreadyConverted + converted) : converted;
    logger.fine(String.format("%s %d de %d projetos convertidos",
      msgPrefix, count, cfgFiles.length));
    return succeeded;
  }

  /**
   * Obtém do diretório corrente os arquivos correspondentes as configurações
   * dos projetos.<br>
   * @param userDir Diretório do usuário contendo os arquivos de configuração
   * dos projetos.
   * @return Um vetor com os arquivos de configuração do diretório do
   * usuário.
   */
  private File[] getProjectControlFilesForUser(File userDir) {
    File[] cfgFiles = userDir.listFiles(new FileFilter() {
      @Override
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
  
  /**
   * Obtém o nome original do projeto através do nome do seu arquivo de
   * controle. Neste módulo o nome do arquivo de controle está no formato
   * 'xxxx.csbase_project_info' e seu nome original é 'xxxx'.
   * É responsabilidade de quem convoca esse método conhecer o formato do
   * nome do arquivo de configuração deste projeto.
   * @param cfgFile Arquivo de configuração do projeto.
   * @return O nome original do projeto.
   */
  private String getPrjNameFromCfgFile(File cfgFile) {
    String cfgFileName = cfgFile.getName();
    // Files reach this method only through the suffix filter, so a '.' is always present. Only the
    // last extension is cut, so "a.b.csbase_project_info" gives "a.b".
    return cfgFileName.substring(0, cfgFileName.lastIndexOf('.'));
  }
  
  /**
   * Valida um arquivo de configuração de um projeto.
   * @param cfgFile O arquivo a ser validado.
   * @return {@code true} se o arquivo passado estiver no formato atual.
   * @throws IOException Se houve algum problema lendo o arquivo de
   * configuração do projeto.
   * @throws ValidationException Se houve erro de validação.
   */
  private boolean validate(File cfgFile) throws IOException, ValidationException {
    CommonProjectInfo info = readProjectInfo(cfgFile);
    
    if (info == null) {
      throw new ValidationException(
        String.format("erro processando configuração do projeto '%s'", getPrjNameFromCfgFile(cfgFile)));
    }
      
    try {
      // Only IllegalStateException means old format. Any other exception from getSharingType
      // propagates to the caller.
      ProjectPermissions.getSharingType(info);
      return true;
    }
    catch (IllegalStateException ise) {
      return false;
    }
  }
  
  
  /**
   * Atualiza o formato da configuração de um projeto.
   * @param cfgFile arquivo de configuração do projeto a ser convertido.
   * @return true se a conversão foi realizada com sucesso, false caso
   * contrário.
   * @throws IOException Erro lendo ou escrevendo o arquivo.
   */
  private boolean fixPerms(File cfgFile) throws IOException {
    CommonProjectInfo info = readProjectInfo(cfgFile);
    if (info == null) {
      logger.severe("erro obtendo informacoes do projeto");
      return false;
    }
    if (fixPerms(info)) {
      return writeProjectInfo(cfgFile, info);
    }
    return false;
  }

  /**
   * Atualiza a configuração do projeto com as novas informações de
   * permissões de compartilhamento.
   * @param cfgFile O arquivo de configuração do projeto.
   * @param info As informações do projeto.
   * @return {@code true} se a escrita do arquivo de configuração
   * atualizadas tiverem sido bem sucedida.
   * @throws IOException Erro escrevendo arquivo.
   */
  private boolean writeProjectInfo(File cfgFile, CommonProjectInfo info) throws IOException {
    logger.fine(IDENT1 + "gravando informacoes do projeto");
    ObjectOutputStream out = null;
    boolean success = true;
    try {
      // FileOutputStream truncates the control file on open, and the file is rewritten in place.
      // The copy made by backupData is the only earlier version. Errors while writing become
      // false, but an IOException from close still propagates.
      out = new ObjectOutputStream(
        new DataOutputStream(
          new BufferedOutputStream(
            new FileOutputStream(cfgFile))));
      out.writeObject(info);
    } catch (Exception e) {
      logger.severe(e.toString());
      success = false;
    } finally {
      if (out != null)
        out.close();
    }

    return success;
  }
  
  /**
   * Lê as informações sobre um projeto.
   * @param cfgFile arquivo de configuração do projeto.
   * @return As informações do projeto se obtidas com sucesso, no caso
   * contrário retorna {@code null}.
   * @throws IOException Erro lendo o arquivo ou arquivo vazio.
   */
  private CommonProjectInfo readProjectInfo(File cfgFile) throws IOException {
    ObjectInputStream in = null;
    
    // Se detectado arquivo vazio, falhar.
    if (cfgFile.length() <= 0) {
      String path = cfgFile.getAbsolutePath();
      throw new IOException("Detectado arquivo de configuração zerado: " + path);
    }
    
    try {
      in = new ObjectInputStream(
           new DataInputStream(
           new BufferedInputStream(
           new FileInputStream(cfgFile))));
      // A ClassNotFoundException makes this method return null, and every caller treats null as an
      // error for that project.
      CommonProjectInfo info = (CommonProjectInfo) in.readObject();
      return info;
    } catch (ClassNotFoundException e) {
      // isso nao deve ocorrer
      logger.exception(e);
    } finally {
      if (in != null) {
        in.close();
      }
    }
    return null;
  }
  
  /**
   * Atualiza a configuração do projeto com novas informações de permissões de
   * compartilhamento.
   * @param info informações do projeto.
   * @return {@code true} se a atualização tiver sido bem sucedida.
   */
  private boolean fixPerms(CommonProjectInfo info) {
    
    // 1o Passo: verificar se ja foi convertido
    try {
      // A non-null type returns false, so the caller treats the project as a failure rather than
      // skipping it. An IllegalStateException is the normal signal that conversion is needed.
      if (ProjectPermissions.getSharingType(info) != null) {
        logger.fine("projeto já convertido");
        return false;
      }
    }
    catch (IllegalStateException ise) {
      // este comportamento eh esperado
    }
    
    // 2o Passo: obter e exibir IS_PUBLIC
    Boolean isPublic = (Boolean) getAttribute(info, OLD_IS_PUBLIC_KEY);
    // A missing IS_PUBLIC or IS_READ_ONLY attribute is read as false, so a project with neither
    // and no USERS becomes PRIVATE.
    isPublic = isPublic == null ? Boolean.FALSE : isPublic;
    logger.fine(IDENT2 + OLD_IS_PUBLIC_KEY + " = " + isPublic);
    
    // 3o Passo: obter e exibir IS_READ_ONLY
    Boolean isRO = (Boolean) getAttribute(info, OLD_IS_READ_ONLY_KEY);
    isRO = isRO == null ? Boolean.FALSE : isRO;
    logger.fine(IDENT2 + OLD_IS_READ_ONLY_KEY + " = " + isRO);
    
    // 4o Passo: obter USERS
    Object[] users = (Object[]) getAttribute(info, OLD_USERS_KEY);
    
    ProjectPermissions.SharingType sharing;
    
    /*
     * 5o Passo: identificar o tipo de compartilhamento
     * 5.1 Compartilhamento para todos
     */
    if (isPublic) {
      // Public projects take only the read-only flag into account. USERS is not read in this
      // branch and is not removed.
      sharing = isRO ? ProjectPermissions.SharingType.ALL_RO :
        ProjectPermissions.SharingType.ALL_RW;
    }
    else {
      /*
       * 5.2 Projeto privado?
       */
      if (users == null) {
        sharing = ProjectPermissions.SharingType.PRIVATE;  
      }
      /*
       * 5.3 Compartilhamento parcial
       */
      else {
        logger.fine(IDENT2 + OLD_USERS_KEY + " = " + Arrays.toString(users));
        sharing = ProjectPermissions.SharingType.PARTIAL;
        List<Object> usersList = Arrays.asList(users);
        // The old list goes entirely to the RO or the RW set, and the other set is stored empty,
        // so both sets are defined after conversion.
        if (isRO) {
          setUsers(info, usersList, true);
          setUsers(info, new ArrayList<Object>(), false);
        }
        else {
          setUsers(info, usersList, false);
          setUsers(info, new ArrayList<Object>(), true);
        }
        removeAttribute(info, OLD_USERS_KEY);
      }
    }
    // The old keys are removed and the sharing type is set only after the user sets have been
    // written. Only a true return lets the caller rewrite the file.
    removeAttribute(info, OLD_IS_PUBLIC_KEY);
    removeAttribute(info, OLD_IS_READ_ONLY_KEY);
    setSharingType(info, sharing);
    return true;
  }
  
  /**
   * Obtém um atributo da configuração de projeto.
   * @param info é a configuração do projeto.
   * @param attr é o nome do atributo a ser obtido.
   * @return O valor do atributo chamado {@code attr} se existir,
   * caso contrário retorna {@code null}.
   */
  private Object getAttribute(CommonProjectInfo info, String attr) {
    return info.getAttribute(attr);
  }
  
  /**
   * Remove um atributo da configuração de um projeto.
   * @param info é a configuração do projeto.
   * @param attr é o nome do atributo a ser removido.
   */
  private void removeAttribute(CommonProjectInfo info, String attr) {
    logger.fine(IDENT2 + "- removendo atributo " + attr);
    info.getAttributes().remove(attr);
  }

  /**
   * Inicializa este módulo.
   * @return {@code true} se a inicialização deste módulo tiver sido bem
   * sucedida.
   */
  @Override
  protected boolean init() {
    // Without a project directory, none of the later steps has a base to work from, so init fails.
    baseProjectDir = getProjectDir();
    
    if (baseProjectDir == null) {
      return false;
    }
    
    return true;
  }
  
  /**
   * Valida os projetos do ambiente escolhido.
   * @return {@code true} se a validação retornou sucesso.
   */
  @Override
  protected boolean validate() throws ValidationException {
    // Stops at the first user directory that still has old-format projects. The remaining
    // directories are not logged.
    File[] usersProjects = FileSystemUtils.getSubDirs(baseProjectDir);
    if (usersProjects == null || usersProjects.length == 0) {
      String path = baseProjectDir.getAbsolutePath();
      logger.fine("Nada a validar em: " + path);
      return true;
    }
    
    for (File userPrj : usersProjects) {      
      logger.fine("Verificando projetos de " + userPrj.getName());
      if (!validateUserDir(userPrj)) {
        return false;
      }
    }
    return true;
  }
  
  /**
   * Converte o formato de configuração dos projetos para o novo formato.
   * @return Valor boolean indicando o sucesso ou não da operação.
   */
  @Override
  protected boolean applyPatch() {
    File[] usersProjects = FileSystemUtils.getSubDirs(baseProjectDir);
    
    if (usersProjects == null || usersProjects.length == 0) {
      String path = baseProjectDir.getAbsolutePath();
      logger.fine("Nada a converter em: " + path);
      return true;
    }
    
    for (File userPrj : usersProjects) {
      logger.fine("Convertendo projetos de " + userPrj.getName());
      if (!processUserDir(userPrj)) {
        return false;
      }
    }
    return true;
  }
  
  @Override
  protected void finish() {
    // nada a fazer...
  }

  /**
   * Configura o tipo de compartilhamento de uma configuração de um projeto.
   * @param prjInfo informações do projeto.
   * @param type é o tipo de compartilhamento.
   */
  private void setSharingType(
    CommonProjectInfo prjInfo, ProjectPermissions.SharingType type) {
    logger.fine(IDENT2 + "+ compartilhamento = " + type.toString());
    ProjectPermissions.setSharingType(prjInfo, type);
    
  }

  /**
   * Configura uma lista de usuários para uma configuração de um projeto.
   * @param prjInfo informações do projeto.
   * @param users lista de usuários.
   * @param readOnly {@code true} se os usuários da listas são somente de leitura.
   */
  private void setUsers(CommonProjectInfo prjInfo, List<Object> users,
    boolean readOnly) {
    logger.fine(String.format("%s+ usuarios %s = %s", IDENT2, 
      (readOnly ? "RO" : "RW"), users));
    // Copying into a HashSet drops duplicate users from the old array.
    ProjectPermissions.setUsers(prjInfo, new HashSet<Object>(users), readOnly);
  }

  @Override
  protected String getStartMessage() {
    return "Convertendo permissões de compartilhamento dos projetos";
  }

  @Override
  protected void getSpecificFailureMessage(Status status, List<String> errors) {
    switch (status) {
      case INIT_FAILED:
        errors.add("*** FALHA NA INICIALIZAÇÃO");
        break;
      case VALIDATION_FAILED:
        errors.add("*** EXISTEM PROJETOS NO FORMATO ANTIGO");
        break;
      case PATCH_FAILED:
        errors.add("*** A CONVERSÃO DE UM OU MAIS PROJETOS RESULTOU EM ERRO");
        break;
      default:
        errors.add("ESTADO INVÁLIDO: " + status.toString());
        break;
    }
  }

  @Override
  protected String getSuccessMessage(AbstractValidation.Status status) {
    String result;
    
    switch (status) {
      case VALIDATION_OK:
        result = "*** TODOS OS PROJETOS ENCONTRAM-SE NO NOVO FORMATO";
        break;
      case PATCH_OK:
        result = "*** TODOS OS PROJETOS FORAM CONVERTIDOS COM SUCESSO";
        break;
      default:
        result = "ESTADO INVÁLIDO: " + status.toString();
    }
    
    return result;
  }
  
  /**
   * Realiza backup dos arquivos necessários a restauração do estado anterior
   * à aplicação do patch.
   * @return Um valor {@code boolean} indicando o resultado da execução do
   * método. Em caso de sucesso, retorna o valor {@code true}.
   */
  @Override
  protected boolean backupData() {
    File[] usersDirs = FileSystemUtils.getSubDirs(baseProjectDir);
    File userBackupDir;
    String userBackupDirPath;
    
        
    if (usersDirs == null || usersDirs.length == 0) {
      String path = baseProjectDir.getAbsolutePath();
      logger.fine("Nada a fazer backup em: " + path);
      return true;
    }
    
    for (File userDir : usersDirs) {
      // One backup subdirectory is created per user, using the user directory's name.
      // restoreBackup relies on this name to find the target directory.
      userBackupDirPath = getBackupDirPath() + File.separatorChar + userDir.getName();
      userBackupDir = new File(userBackupDirPath);
      
      // cria um diretório por usuário
      if (!userBackupDir.exists()) {
        if (!userBackupDir.mkdir()) {
          logger.severe("erro criando diretório de backup para o usuário " + userDir.getName());
          return false;
        }
      }
      
      // faz o backup dos arquivos atuais no diretório do respectivo usuário
      File[] controlFiles = getProjectControlFilesForUser(userDir);
    
      // A user without control files (e.g., with no projects) has nothing to back up.
      if (controlFiles == null || controlFiles.length == 0) {
        continue;
      }
     
      try {
        // Only files still in the old format are copied, which are the files applyPatch will
        // rewrite. Any exception, including an empty control file, makes the backup fail.
        for (File ctrlFile : controlFiles) {
          // copia o arquivo de configuração antes de alterá-lo (patch)
          if (!validate(ctrlFile))
            if (!ValidatorUtils.copyFile(ctrlFile, userBackupDir, logger, true)) {
              logger.severe(
                String.format("erro fazendo backup do arquivo %s do usuário %s",
                ctrlFile.getName(), userDir.getName()));
              return false;
            }
        }
      }
      catch (Exception e) {
        logger.exception(e);
        return false;
      }
    }
        
    return true;
  }
    
  /**
   * Restaura o backup realizado, retornando os arquivos do estado anterior ao
   * processo de conversão.
   * @return Um valor {@code boolean} indicando o resultado da execução do
   * método. Em caso de sucesso, retorna o valor {@code true}.
   */
  @Override
  protected boolean restoreBackup() {
    File backupDir = new File(getBackupDirPath());
    
    File[] usersBkpDirs = FileSystemUtils.getSubDirs(backupDir);
    
    if (usersBkpDirs == null || usersBkpDirs.length == 0) {
      String path = backupDir.getAbsolutePath();
      logger.fine("Nada a restaurar backup em: " + path);
      return true;
    }
    
    Map<String, File> usersDirsMap = ValidatorUtils.getSubdirsMap(baseProjectDir);
    
    for (File usersBkpDir : usersBkpDirs) {
      File[] bkpControlFiles = getProjectControlFilesForUser(usersBkpDir);
      
      // Only old-format files are backed up, so a user without them has nothing to restore.
      if (bkpControlFiles == null || bkpControlFiles.length == 0) {
        continue;
      }
      
      String dirName = usersBkpDir.getName();
      
      // The backup directory name must match a current user directory. A missing user directory
      // stops the restore, leaving this and later backups in place.
      File userDir = usersDirsMap.get(dirName);
      
      if (userDir == null) {
        logger.severe("Diretório do usuário: " + dirName + " não existe");
        return false;
      }
      
      // realiza a recuperação dos dados restaurando os backups feitos no início
      if (!ValidatorUtils.copyFiles(bkpControlFiles, userDir, logger, false)) {
        return false;
      }
      // realiza uma limpeza dos diretórios de backup do usuário
      // (i.e., exclui diretórios de backup)
      logger.info(String.format("%sUsuário %10s : arquivos restaurados com sucesso",
        IDENT1, dirName));
      // A user's backup directory is deleted only after its files were copied back. If a restore
      // is interrupted, the remaining users still have their backups.
      FileUtils.delete(usersBkpDir);
    }
    
    return true;
  }

  /*
   * A validação deve executar apenas uma vez por ambiente.
   */
  @Override
  protected boolean runsOnlyOnce() {
    // The conversion is meant to run once per environment.
    return true;
  }
}
