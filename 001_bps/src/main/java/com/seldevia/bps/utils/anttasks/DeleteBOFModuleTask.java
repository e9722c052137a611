/*
 * An Ant task that connects to a docbase and deletes one named BOF module, using credentials from
 * a nested docbaseinfo element. The module type picks which BOFModuleManager routine runs. During
 * execute it points the thread context class loader at the task's Ant loader, opens a session
 * through a session manager and dispatches on type. Afterwards it releases any session it obtained
 * and restores the previous loader. Any failure is printed and rethrown as a BuildException, which
 * stops the build.
 */
package com.seldevia.bps.utils.anttasks;

import com.seldevia.bps.utils.DocbaseUtils;
import com.seldevia.bps.utils.StringUtils;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;

import org.apache.tools.ant.AntClassLoader;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class DeleteBOFModuleTask extends Task
{
  private boolean verbose;
  private Docbaseinfo docbaseinfo;
  private String moduleName;
  /**
   * Default type; execute also treats a null or empty type as Standard.
   */
  private String moduleType = "Standard";

  public void setVerbose(boolean verbose)
  {
    this.verbose = verbose;
  }

  /**
   * Ant calls this for each nested docbaseinfo element, and each call replaces the previous
   * holder, so only the last element counts. Without one, execute hits a null dereference that
   * surfaces as a BuildException.
   */
  public DeleteBOFModuleTask.Docbaseinfo createDocbaseinfo() 
  {
    this.docbaseinfo = new Docbaseinfo();
    return this.docbaseinfo;
  }

  public void setModuleName(String moduleName)
  {
    this.moduleName = moduleName;
  }

  public void setModuleType(String moduleType)
  {
    this.moduleType = moduleType;
  }

  public void execute()
  {

    ClassLoader cl = getClass().getClassLoader();
    ClassLoader contextCl = Thread.currentThread().getContextClassLoader();
    IDfSessionManager mgr = null;
    IDfSession session = null;
    try
    {
      // Only an Ant loader is installed; under any other loader the context loader is left
      // unchanged.
      if ((cl instanceof AntClassLoader))
      {
        AntClassLoader antCL = (AntClassLoader)cl;
        Thread.currentThread().setContextClassLoader(antCL);
      }

      if (this.verbose)
      {
        System.out.println("Connecting to docbase: " + this.docbaseinfo.getDocbasename());
      }

      mgr = DocbaseUtils.createIDfSessionManager(this.docbaseinfo.getDocbasename(), this.docbaseinfo.getUsername(), this.docbaseinfo.getPassword());
      session = mgr.newSession(this.docbaseinfo.getDocbasename());

      if (this.verbose)
      {
        System.out.println("Connected.");
      }

      // Matching is case-insensitive. An unrecognized type such as "Foo" matches no branch,
      // deletes nothing, and still reaches the success message.
      if (StringUtils.isEmpty(this.moduleType) || this.moduleType.equalsIgnoreCase("Standard"))
      {
        BOFModuleManager.deleteStandardBOFModule(session, this.moduleName, this.verbose);
      }
      else if (this.moduleType.equalsIgnoreCase("Aspect"))
      {
        BOFModuleManager.deleteAspectBOFModule(session, this.moduleName, this.verbose);
      }
      else if (this.moduleType.equalsIgnoreCase("TBO"))
      {
        BOFModuleManager.deleteTBOModule(session, this.moduleName, this.verbose);
      }

      System.out.println("Module: " + this.moduleName + " successfully deleted.");
    }
    catch (Throwable t)
    {
      System.out.println("Error occured while running task:");
      t.printStackTrace();
      throw new BuildException("Error while executing task", t);
    }
    finally
    {
      // The session is null when newSession threw, so only a session actually obtained is
      // released.
      if (mgr != null && session != null)
      {
        mgr.release(session);
      }
      // Restores the context loader saved at the start, whether or not it was replaced above.
      Thread.currentThread().setContextClassLoader(contextCl);
    }
  }
  /**
   * Non-static inner holder that Ant fills from the nested element's attributes through these
   * setters.
   */
  public class Docbaseinfo {
    private String docbasename;
    private String username;
    private String password;

    public Docbaseinfo()
    {
    }
    public void setDocbasename(String docbasename) {
      this.docbasename = docbasename;
    }

    public void setUsername(String username) {
      this.username = username;
    }

    public void setPassword(String password) {
      this.password = password;
    }

    public String getDocbasename() {
      return this.docbasename;
    }

    public String getUsername() {
      return this.username;
    }

    public String getPassword() {
      return this.password;
    }
  }
}
