/*
 * Ant task that gathers module settings from attributes and nested elements and installs a
 * business object module through BOFModuleManager. Ant calls the setters and create methods while
 * parsing the build file, which fills the lists in declaration order. execute then turns the lists
 * into arrays, opens a docbase session, and picks the create method from moduleType. Any failure
 * is reported to Ant as a BuildException.
 */
package com.seldevia.bps.utils.anttasks;

import com.seldevia.bps.utils.DocbaseUtils;
import com.seldevia.bps.utils.StringUtils;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.AntClassLoader;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class CreateBOFModuleTask extends Task
{
    private boolean verbose;
    private Docbaseinfo docbaseinfo;
    private String moduleName;
    private String primaryClass;
    private String interfaceClass;
    /**
     * Defaults to Standard, so leaving the attribute out installs a standard module.
     */
    private String moduleType = "Standard";
    private List<FileContainer> interfaceFiles = new ArrayList<FileContainer>();
    private List<FileContainer> implementationFiles = new ArrayList<FileContainer>();
    private List<FileContainer> miscFiles = new ArrayList<FileContainer>();
    private List<JavaLibrary> javaLibraries = new ArrayList<JavaLibrary>();

    public void setVerbose(boolean verbose)
    {
        this.verbose = verbose;
    }

    /**
     * Each nested docbaseinfo element replaces the previous object, so only the last one is used.
     */
    public Docbaseinfo createDocbaseinfo()
    {
        docbaseinfo = new Docbaseinfo();
        return docbaseinfo;
    }

    public void setModuleName(String moduleName)
    {
        this.moduleName = moduleName;
    }

    public void setPrimaryClass(String primaryClass)
    {
        this.primaryClass = primaryClass;
    }

    public void setInterfaceClass(String interfaceClass)
    {
        this.interfaceClass = interfaceClass;
    }

    public void setModuleType(String moduleType)
    {
        this.moduleType = moduleType;
    }

    /**
     * Ant calls this once per nested interfaceFile element and then sets the name on the returned
     * object, which is already in the list.
     */
    public FileContainer createInterfaceFile()
    {
        FileContainer intFile = new FileContainer();
        interfaceFiles.add(intFile);
        return intFile;
    }

    public String getInterfaceClass()
    {
        return this.interfaceClass;
    }

    public FileContainer createImplementationFile()
    {
        FileContainer implFile = new FileContainer();
        implementationFiles.add(implFile);
        return implFile;
    }

    public JavaLibrary createJavaLibrary()
    {
        JavaLibrary javaLib = new JavaLibrary();
        javaLibraries.add(javaLib);
        return javaLib;
    }

    public FileContainer createMiscFile()
    {
        FileContainer miscFile = new FileContainer();
        miscFiles.add(miscFile);
        return miscFile;
    }

    private File[] getImplementationFiles()
    {
        return getFiles(implementationFiles);
    }

    /**
     * Keeps declaration order; a library element without a name gives a null entry, which
     * escapeDqlLiteral passes through unchanged.
     */
    private String[] getJavaLibraries()
    {
    	List<String> libs = new ArrayList<String>();
        for (JavaLibrary lib : javaLibraries)
        {
            libs.add(lib.getName());
        }
        return libs.toArray(new String[0]);
    }

    private File[] getMiscFiles()
    {
        return getFiles(miscFiles);
    }

    /**
     * Keeps list order; a nested element with no name attribute contributes a null File.
     */
    private File[] getFiles(List<FileContainer> container)
    {
    	List<File> files = new ArrayList<File>();
        
        for (FileContainer fileContainer : container)
        {
            files.add(fileContainer.getName());
        }
        return files.toArray(new File[0]);
    }

    private File[] getInterfaceFiles()
    {
        return getFiles(interfaceFiles);
    }


    public void execute()
    {
        // Both loaders are captured before the try so that the finally block can restore the
        // thread's original context loader.
        ClassLoader cl = this.getClass().getClassLoader();
        ClassLoader contextCl = Thread.currentThread().getContextClassLoader();
        IDfSessionManager mgr = null;
        IDfSession session = null;
        try
        {
            // When Ant loaded this task with its own loader, making that loader the context loader
            // lets code that loads classes through the context loader find classes on the task's
            // classpath.
            if (cl instanceof AntClassLoader)
            {
                AntClassLoader antCL = (AntClassLoader)cl;
                Thread.currentThread().setContextClassLoader(antCL);
            }
            if (!verbose) log("Creating module: " + moduleName + "...");
            // docbaseinfo is null if no nested docbaseinfo element was given; its first use then
            // throws, and the catch turns that into a BuildException.
            if (verbose) log("Connecting to docbase: " + docbaseinfo.getDocbasename());
            mgr = DocbaseUtils.createIDfSessionManager(
                    docbaseinfo.getDocbasename(),
                    docbaseinfo.getUsername(),
                    docbaseinfo.getPassword());
            session = mgr.newSession(docbaseinfo.getDocbasename());
            if (verbose) log("Connected.");
            // Matching is case-insensitive, and a null or empty type counts as Standard. Any other
            // value matches no branch, so no module is created, yet the messages after the chain
            // still print.
            if (StringUtils.isEmpty(moduleType) || moduleType.equalsIgnoreCase("Standard"))
            {
            BOFModuleManager.createStandardBOFModule(session, moduleName, primaryClass,
                    interfaceClass, getInterfaceFiles(), getImplementationFiles(),
                    getJavaLibraries(), getMiscFiles(), verbose);
            }
            else if (moduleType.equalsIgnoreCase("Aspect"))
            {
	    			BOFModuleManager.createAspectBOFModule(session, moduleName, primaryClass,
	                        interfaceClass, getInterfaceFiles(), getImplementationFiles(),
	                        getJavaLibraries(), getMiscFiles(), verbose);
            }
            else if (moduleType.equalsIgnoreCase("TBO"))
            {
	    			BOFModuleManager.createTBOModule(session, moduleName, primaryClass,
	                        interfaceClass, getInterfaceFiles(), getImplementationFiles(),
	                        getJavaLibraries(), getMiscFiles(), verbose);
            }
            if (verbose) log("Module: " + moduleName + " successfully updated.");
            if (!verbose) log("Done.");
        }
        catch (Throwable t)
        {
            // Catching Throwable means DfException and runtime errors alike reach Ant as a
            // BuildException that carries the cause.
            log("Error occured while running task:");
            t.printStackTrace();
            throw new BuildException("Error while executing task", t);
        }
        finally
        {
            // session is assigned only after mgr, so a non-null session implies a manager to
            // release it to.
            if (mgr != null && session != null)
                mgr.release(session);
            Thread.currentThread().setContextClassLoader(contextCl);
        }
    }

    public class Docbaseinfo
    {
        private String docbasename;
        private String username;
        private String password;

        public void setDocbasename(String docbasename)
        {
            this.docbasename = docbasename;
        }

        public void setUsername(String username)
        {
            this.username = username;
        }

        public void setPassword(String password)
        {
            this.password = password;
        }

        public String getDocbasename()
        {
            return docbasename;
        }

        public String getUsername()
        {
            return username;
        }

        public String getPassword()
        {
            return password;
        }
    }

    /**
     * Holds the file of one nested file element; Ant converts the name attribute to a File
     * resolved against the project base directory.
     */
    public class FileContainer
    {
        private File name;

        public void setName(File name)
        {
            this.name = name;
        }

        public File getName()
        {
            return name;
        }
    }

    /**
     * Holds the name of an existing dmc_java_library to link into the module.
     */
    public class JavaLibrary
    {
        private String name;

        public void setName(String name)
        {
            this.name = name;
        }

        public String getName()
        {
            return name;
        }
    }
}
