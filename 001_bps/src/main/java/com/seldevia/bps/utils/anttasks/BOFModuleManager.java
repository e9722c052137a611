/*
 * Installs and removes business object modules in a docbase for three kinds: standard modules,
 * aspects and TBOs. Each create method looks the module up by name, opens a transaction, and
 * clears any existing module folder through deleteSysObjectsFromPath. It then builds the module
 * object, its interface and implementation jars, its links to existing Java libraries and a
 * Miscellaneous folder of other files, and commits. Each delete method runs only the clearing step
 * inside its own transaction. A module's path is its kind's base folder plus the module name, and
 * each create helper links the new module object under that same base folder, so the folder that
 * is filled and later cleared is the module object itself.
 */
package com.seldevia.bps.utils.anttasks;

import com.seldevia.bps.utils.DocbaseUtils;
import com.seldevia.bps.utils.PackageUtils;
import com.seldevia.bps.utils.StringUtils;
import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfFolder;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

import java.io.File;

public final class BOFModuleManager
{
    /**
     * Name of the subfolder that createMiscFiles creates under each module path; when the module
     * is cleared, deleteFolderContents reaches it as a child folder.
     */
    private final static String MISCELLANEOUS = "Miscellaneous";

    /**
     * Private constructor to ensure no one attempts
     * to create an instance
     */
    private BOFModuleManager()
    {
        // no implementation
    }

    /**
     * Replaces or creates a standard module under /System/Modules. The existence check runs before
     * the transaction starts, and every change after it, including deletion of the old contents,
     * is committed together at the end. If any step throws, the finally block aborts and rolls
     * back the deletion along with any partial creation. None of the array arguments may be null,
     * since each is walked with a for-each loop; empty arrays add nothing, though the
     * Miscellaneous folder is still created.
     */
    public static void createStandardBOFModule(IDfSession session, String moduleName,
                                      String implClassName, String interfaceClassName,
                                      File[] interfaceFiles, File[] implFiles,
                                      String[] javaLibraries, File[] miscFiles,
                                      boolean verbose) throws DfException
    {
        if (verbose)
            System.out.println("Finding if docbase contains module: " + moduleName);

        // get module object, if exists
        IDfSysObject moduleObj = (IDfSysObject)session.getObjectByQualification(
                "dmc_module where object_name='" + escapeDqlLiteral(moduleName) + "'");

        session.beginTrans();
        try
        {
            // createDmcModule links the new module under /System/Modules with this name, so this
            // path addresses it; for a module named Foo it is /System/Modules/Foo.
            String path = "/System/Modules/" + moduleName;

            // The old jars, library links and misc files are removed before new objects are linked
            // to the same path, and the old module object is destroyed with them, so
            // createDmcModule makes the new object only after the old one is gone.
            if (moduleObj != null)
            {
                if (verbose)
                    System.out.println("Module already exists. Preparing to delete dependant jars");
                // module already exists so we need
                // to clean up
                deleteSysObjectsFromPath(path, verbose, moduleObj);
            }

            System.out.println("Creating Module: " + moduleName);
            createDmcModule(session, moduleName, implClassName,
                                                                  interfaceClassName);
            if (verbose)
                System.out.println("Adding Interface Jars");
            createDmcJar(session, path, interfaceFiles, JarType.INTERFACE, verbose);
            if (verbose)
                System.out.println("Adding Implementation Jars");
            createDmcJar(session, path, implFiles, JarType.IMPLEMENTATION, verbose);
            if (verbose)
                System.out.println("Adding Java Libraries");
            attachJavaLibrary(session, path, javaLibraries, verbose);

            if (verbose)
                System.out.println("Adding Miscellaneous Jars");
            createMiscFiles(session, path, miscFiles, verbose);

            session.commitTrans();
        }
        finally
        {
            // The transaction is still active here only when an exception skipped the commit;
            // aborting rolls back everything since beginTrans, and the exception keeps propagating
            // to the caller.
            if (session.isTransactionActive())
                session.abortTrans();
        }
    }

    /**
     * Same sequence as createStandardBOFModule, except that the lookup uses dmc_aspect_type, the
     * path base is /System/Modules/Aspect, and createDmcAspectType marks the new object with
     * a_module_type Aspect.
     */
    public static void createAspectBOFModule(IDfSession session, String moduleName,
                                           String implClassName, String interfaceClassName,
                                           File[] interfaceFiles, File[] implFiles,
                                           String[] javaLibraries, File[] miscFiles,
                                           boolean verbose) throws DfException
    {
        if (verbose)
            System.out.println("Finding if docbase contains module: " + moduleName);

        // get module object, if exists
        IDfSysObject moduleObj = (IDfSysObject)session.getObjectByQualification(
                "dmc_aspect_type where object_name='" + escapeDqlLiteral(moduleName) + "'");

        session.beginTrans();

        try
        {
            // Matches where createDmcAspectType links the module object, e.g.
            // /System/Modules/Aspect/Foo for a module named Foo.
            String path = "/System/Modules/Aspect/" + moduleName;

            if (moduleObj != null)
            {
                if (verbose)
                    System.out.println("Module already exists. Preparing to delete dependant jars");
                // module already exists so we need
                // to clean up
                deleteSysObjectsFromPath(path, verbose, moduleObj);
            }

            if (verbose)
                System.out.println("Creating Module: " + moduleName);
            createDmcAspectType(session, moduleName, implClassName,
                                                          interfaceClassName);
            if (verbose)
                System.out.println("Adding Interface Jars");
            createDmcJar(session, path, interfaceFiles, JarType.INTERFACE, verbose);
            if (verbose)
                System.out.println("Adding Implementation Jars");
            createDmcJar(session, path, implFiles, JarType.IMPLEMENTATION, verbose);
            if (verbose)
                System.out.println("Adding Java Libraries");
            attachJavaLibrary(session, path, javaLibraries, verbose);
            if (verbose)
                System.out.println("Adding Miscellaneous Jars");
            createMiscFiles(session, path, miscFiles, verbose);
            session.commitTrans();
        }
        finally
        {
            if (session.isTransactionActive())
                session.abortTrans();
        }
    }

    /**
     * Same sequence for a TBO: the existence check uses dmc_module, as the standard kind does,
     * while the path base is /System/Modules/TBO and createDmcTBO sets a_module_type TBO.
     */
    public static void createTBOModule(IDfSession session, String moduleName,
                                            String implClassName, String interfaceClassName,
                                            File[] interfaceFiles, File[] implFiles,
                                            String[] javaLibraries, File[] miscFiles,
                                            boolean verbose) throws DfException
    {
        if (verbose)
            System.out.println("Finding if docbase contains module: " + moduleName);

        // get module object, if exists
        IDfSysObject moduleObj = (IDfSysObject)session.getObjectByQualification(
                "dmc_module where object_name='" + escapeDqlLiteral(moduleName) + "'");

        session.beginTrans();

        try
        {
            String path = "/System/Modules/TBO/" + moduleName;

            if (moduleObj != null)
            {
                if (verbose)
                    System.out.println("Module already exists. Preparing to delete dependant jars");
                // module already exists so we need
                // to clean up
                deleteSysObjectsFromPath(path, verbose, moduleObj);
            }

            if (verbose)
                System.out.println("Creating Module: " + moduleName);
            createDmcTBO(session, moduleName, implClassName,
                                                       interfaceClassName);
            if (verbose)
                System.out.println("Adding Interface Jars");
            createDmcJar(session, path, interfaceFiles, JarType.INTERFACE, verbose);
            if (verbose)
                System.out.println("Adding Implementation Jars");
            createDmcJar(session, path, implFiles, JarType.IMPLEMENTATION, verbose);
            if (verbose)
                System.out.println("Adding Java Libraries");
            attachJavaLibrary(session, path, javaLibraries, verbose);
            if (verbose)
                System.out.println("Adding Miscellaneous Jars");
            createMiscFiles(session, path, miscFiles, verbose);
            session.commitTrans();
        }
        finally
        {
            if (session.isTransactionActive())
                session.abortTrans();
        }
    }

    /**
     * Removes a standard module and everything in its folder. A name with no matching dmc_module
     * does nothing and throws nothing, and a transaction is opened only when there is something to
     * delete.
     */
    public static void deleteStandardBOFModule(IDfSession session, String moduleName,
                                          boolean verbose) throws DfException
    {
        if (verbose)
            System.out.println("Finding if docbase contains module: " + moduleName);

        // get module object, if exists
        IDfSysObject moduleObj = (IDfSysObject)session.getObjectByQualification(
                "dmc_module where object_name='" + escapeDqlLiteral(moduleName) + "'");

        if (moduleObj != null)
        {
            session.beginTrans();

            try
            {
                if (verbose)
                    System.out.println("Module already exists. Preparing to delete dependant jars");
                // module already exists so we need
                // to clean up
                deleteSysObjectsFromPath("/System/Modules/" + moduleName, verbose, moduleObj);

                session.commitTrans();
            }
            finally
            {
                if (session.isTransactionActive())
                    session.abortTrans();
            }
        }
    }

    /**
     * Aspect counterpart of deleteStandardBOFModule; it looks the name up as a dmc_aspect_type and
     * clears the folder under /System/Modules/Aspect.
     */
    public static void deleteAspectBOFModule(IDfSession session, String moduleName,
                                                 boolean verbose) throws DfException
    {
        if (verbose)
            System.out.println("Finding if docbase contains module: " + moduleName);

        // get module object, if exists
        IDfSysObject moduleObj = (IDfSysObject)session.getObjectByQualification(
                "dmc_aspect_type where object_name='" + escapeDqlLiteral(moduleName) + "'");

        if (moduleObj != null)
        {
            session.beginTrans();

            try
            {
                if (verbose)
                    System.out.println("Module already exists. Preparing to delete dependant jars");

                // module already exists so we need
                // to clean up
                deleteSysObjectsFromPath("/System/Modules/Aspect/" + moduleName,
                                                          verbose, moduleObj);
                session.commitTrans();
            }
            finally
            {
                if (session.isTransactionActive())
                    session.abortTrans();
            }
        }
    }

    /**
     * TBO counterpart; the lookup uses dmc_module, the same type the standard delete uses, and the
     * folder cleared is under /System/Modules/TBO.
     */
    public static void deleteTBOModule(IDfSession session, String moduleName,
                                            boolean verbose) throws DfException
    {
        if (verbose)
            System.out.println("Finding if docbase contains module: " + moduleName);

        // get module object, if exists
        IDfSysObject moduleObj = (IDfSysObject)session.getObjectByQualification(
                "dmc_module where object_name='" + escapeDqlLiteral(moduleName) + "'");

        if (moduleObj != null)
        {
            session.beginTrans();

            try
            {
                if (verbose)
                    System.out.println("Module already exists. Preparing to delete dependant jars");
                deleteSysObjectsFromPath("/System/Modules/TBO/" + moduleName, verbose, moduleObj);
                session.commitTrans();
            }
            finally
            {
                if (session.isTransactionActive())
                    session.abortTrans();
            }
        }
    }

    /**
     * Empties the folder at path and then destroys moduleObj itself. The (all) in the query takes
     * every version of each object. FOLDER without DESCEND lists only direct children, so nested
     * folders are reached through removeOrUnlinkObject and deleteFolderContents. The session comes
     * from moduleObj, which the caller fetched through its own session.
     */
    private static void deleteSysObjectsFromPath(String path, boolean verbose, IDfSysObject moduleObj)
            throws DfException
    {
        // delete IDfJars pointed to by module object
        IDfQuery query = new DfQuery();
        query.setDQL("select r_object_id, object_name from " +
                     "dm_sysobject(all) where FOLDER('" + escapeDqlLiteral(path) + "')");
        IDfSession session = moduleObj.getSession();

        // The rows are consumed in one pass while each object is handled.
        IDfCollection coll = query.execute(session, IDfQuery.DF_EXECREAD_QUERY);
        while (coll.next())
        {
            IDfId jarID = coll.getId("r_object_id");
            removeOrUnlinkObject(session, jarID, verbose  , path);
        }
        coll.close();
        // By this point every child has been destroyed or unlinked; moduleObj is saved and then
        // destroyed.
        moduleObj.save();
        moduleObj.destroy();
    }

    private static void removeOrUnlinkObject(IDfSession session, IDfId jarID, boolean verbose, String path) throws DfException
    {
        IDfSysObject sysObject = (IDfSysObject)session.getObject(jarID);

        // Folders such as Miscellaneous are emptied and destroyed by deleteFolderContents rather
        // than unlinked.
        if (sysObject.getString("r_object_type").equals("dm_folder")) 
        {
            if (verbose) {
                System.out.println("Looking up Folder: " + sysObject.getObjectName());
            }
            deleteFolderContents(path, (IDfFolder)sysObject, verbose);
            return;
        }
             
        // A folder-id count of 1 means path is the object's only location, so the object is
        // destroyed. An object linked elsewhere as well, such as a dmc_java_library that
        // attachJavaLibrary linked here in addition to its own folder (count 2), is only unlinked
        // from path and saved, so it survives.
        if (sysObject.getFolderIdCount() == 1)
        {
            sysObject.unlink(path);
            
            if (verbose)
            {
                System.out.println("Deleting Obj: " +
                                   sysObject.getObjectName() + " id: " +
                                   sysObject.getObjectId());
            }
            sysObject.destroy();
        }
        else
        {
            if (verbose)
            {
                System.out.println("Unlinking Obj: " +
                                   sysObject.getObjectName() + " from path: " + path);
            }
            sysObject.unlink(path);
            sysObject.save();
        }
    }

    /**
     * Recursively empties and destroys folder, a child of path. path is reassigned to the folder's
     * own full path: /System/Modules/Foo plus Miscellaneous gives
     * /System/Modules/Foo/Miscellaneous. Deeper calls receive that extended value, so each level
     * builds on its parent's path.
     */
    private static void deleteFolderContents(String path, IDfFolder folder, boolean verbose)
            throws DfException
    {
        path = path.concat("/").concat(folder.getObjectName());
        IDfQuery query = new DfQuery();
        query.setDQL("select r_object_id, object_name from " +
                     "dm_sysobject(all) where FOLDER('" + escapeDqlLiteral(path) + "')");
        IDfSession session = folder.getSession();
        
        IDfCollection coll = query.execute(session, IDfQuery.DF_EXECREAD_QUERY);
        while (coll.next())
        {
            IDfId jarID = coll.getId("r_object_id");
            IDfSysObject sysObject = (IDfSysObject)session.getObject(jarID);

            // A subfolder is emptied and destroyed by the recursion, so it is not handled again
            // as an object of this folder.
            if (sysObject.getString("r_object_type").equals("dm_folder")) 
            {
                // recursive deletion for folder content
                deleteFolderContents(path, (IDfFolder)sysObject, verbose);
                continue;
            }
            
            // Same rule as removeOrUnlinkObject: an object whose only location is this folder is
            // destroyed, and an object with other links is unlinked from this folder and saved.
            if (sysObject.getFolderIdCount() == 1)
            {
                if (verbose)
                {
                    System.out.println("Deleting Obj: " +
                                       sysObject.getObjectName() + " id: " +
                                       sysObject.getObjectId());
                }
                sysObject.destroy();
            }
            else
            {
                if (verbose)
            {
                System.out.println("Unlinking Obj: " +
                                       sysObject.getObjectName());
                }
                sysObject.unlink(path);
                sysObject.save();
            }
        } 
        coll.close();
        // Printed whatever verbose is. The folder is destroyed only after its children are gone,
        // whatever number of folders it is linked to.
        System.out.println("Deleting Folder: " + folder.getObjectName());
        folder.destroy();
    }

    /**
     * Creates one dmc_jar per file in path; jarType gives the jar_type code, 1 for interface
     * and 2 for implementation.
     */
    private static void createDmcJar(IDfSession session, String path,
            File[] files, JarType jarType, boolean verbose) throws DfException
    {
        // files must not be null; an empty array adds no jars. Each jar takes the file's base name
        // as object_name, so two files with the same name in different directories give two jars
        // with that name.
        for (File file : files)
        {
            if (verbose)
                System.out.println("Adding Jar: " + file.getName());

            IDfSysObject jarObj = (IDfSysObject)session.newObject("dmc_jar");
            jarObj.setString("object_name", file.getName());
            setDefaultACL(jarObj);
            jarObj.setInt("jar_type", jarType.toInteger());
            // Writes the change-monitor aspect name into the first slot of r_aspect_name on the
            // new object.
            jarObj.setRepeatingString("r_aspect_name", 0,
                                      "com.seldevia.fc.bof.bootstrap.DfModuleItemChangeMonitor");
            // The jar is linked before save so it is created inside the module folder; content
            // type jar together with setFile attaches the file as its content.
            jarObj.link(path);
            jarObj.setContentType("jar");
            jarObj.setFile(file.getPath());
            jarObj.save();
        }
    }

    private static void attachJavaLibrary(IDfSession session, String path,
            String[] javaLibraries, boolean verbose) throws DfException
    {
        // Each name must match an existing dmc_java_library. A name with no match gives null at
        // the lookup, the link call then throws, and the caller's finally block aborts the whole
        // transaction.
        for (String javaLib : javaLibraries)
        {
            if (verbose)
                System.out.println("Adding to Java library: " + javaLib);

            IDfSysObject jarObj = (IDfSysObject)session.getObjectByQualification(
                    "dmc_java_library where object_name='" + escapeDqlLiteral(javaLib) + "'");
            jarObj.link(path);
            jarObj.save();
        }
    }

    private static void createMiscFiles(IDfSession session, String path, File[] files,
            boolean verbose) throws DfException
    {
        // create misc folder
        IDfSysObject miscFolder = (IDfSysObject)session.newObject("dm_folder");
        miscFolder.setString("object_name", MISCELLANEOUS);
        setDefaultACL(miscFolder);
        miscFolder.link(path);
        miscFolder.save();

        for (File file : files)
        {
            if (verbose)
                System.out.println("Adding Jar: " + file.getName());

            IDfSysObject miscFile = (IDfSysObject)session.newObject("dm_sysobject");
            miscFile.setString("object_name", file.getName());
            setDefaultACL(miscFile);
            miscFile.setRepeatingString("r_aspect_name", 0,
                                      "com.seldevia.fc.bof.bootstrap.DfModuleItemChangeMonitor");
            miscFile.link(path + "/" + MISCELLANEOUS);

            // Takes the text after the last dot: report.txt gives txt and a.tar.gz gives gz. For a
            // name with no dot, lastIndexOf gives -1, so substring(0) returns the whole name, e.g.
            // README.
            String fileExtn = file.getName().substring(file.getName().lastIndexOf(".") + 1);
            String contentType = PackageUtils.getFormatNameFromDOSExtn(session, fileExtn);
            // An empty result from the format lookup falls back to crtext, so every file has a
            // content type before setFile.
            if (StringUtils.isEmpty(contentType))
                contentType = "crtext";
            miscFile.setContentType(contentType);

            miscFile.setFile(file.getPath());
            miscFile.save();
        }
    }

    /**
     * Links the module under /System/Modules with object_name moduleName, which places it at the
     * path that createStandardBOFModule fills with jars right after; returns the new object's id.
     */
    private static IDfId createDmcModule(IDfSession session, String moduleName,
                                                         String implClassName,
                                                         String interfaceClassName) throws DfException
    {
        IDfSysObject moduleObj = (IDfSysObject)session.newObject("dmc_module");
        moduleObj.setString("object_name", moduleName);
        setDefaultACL(moduleObj);
        moduleObj.setString("primary_class", implClassName);
        moduleObj.setRepeatingString("a_interfaces", 0, "com.seldevia.fc.client.IDfModule");
        moduleObj.setRepeatingString("a_interfaces", 0, interfaceClassName);
        moduleObj.setString("implementation_technology", "Java");
        moduleObj.link("/System/Modules");
        moduleObj.save();
        return moduleObj.getObjectId();
    }

    /**
     * Aspect variant: a dmc_aspect_type with the same attributes as createDmcModule plus
     * a_module_type Aspect, linked under /System/Modules/Aspect.
     */
    private static IDfId createDmcAspectType(IDfSession session, String moduleName,
                                                                  String implClassName,
                                                                  String interfaceClassName) throws DfException
    {
        IDfSysObject moduleObj = (IDfSysObject)session.newObject("dmc_aspect_type");
        moduleObj.setString("object_name", moduleName);
        setDefaultACL(moduleObj);
        moduleObj.setString("primary_class", implClassName);
        moduleObj.setRepeatingString("a_interfaces", 0, "com.seldevia.fc.client.IDfModule");
        moduleObj.setRepeatingString("a_interfaces", 0, interfaceClassName);
        moduleObj.setString("a_module_type", "Aspect");
        moduleObj.link("/System/Modules/Aspect");

        moduleObj.save();
        return moduleObj.getObjectId();
    }

    /**
     * TBO variant: a dmc_module with a_module_type TBO, linked under /System/Modules/TBO.
     */
    private static IDfId createDmcTBO(IDfSession session, String moduleName,
                                               String implClassName,
                                               String interfaceClassName) throws DfException
    {
        IDfSysObject moduleObj = (IDfSysObject)session.newObject("dmc_module");
        moduleObj.setString("object_name", moduleName);
        setDefaultACL(moduleObj);
        moduleObj.setString("primary_class", implClassName);
        moduleObj.setRepeatingString("a_interfaces", 0, "com.seldevia.fc.client.IDfModule");
        moduleObj.setRepeatingString("a_interfaces", 0, interfaceClassName);
        moduleObj.setString("a_module_type", "TBO");
        moduleObj.link("/System/Modules/TBO");
        moduleObj.save();
        return moduleObj.getObjectId();
    }

    /**
     * Every object this class creates gets the same ACL name and domain through here: the module,
     * its jars, the Miscellaneous folder and its files.
     */
    private static void setDefaultACL(IDfSysObject sysObject) throws DfException
    {
        // set acl
        sysObject.setString("acl_name", "BOF_acl");
        sysObject.setString("acl_domain", "dm_dbo");
    }

    // doubles single quotes so the value stays inside a quoted DQL literal
    private static String escapeDqlLiteral(String value)
    {
        // Null passes through, and string concatenation in the callers then writes it as the text
        // null inside the quotes.
        if (value == null)
            return null;
        // For example it's becomes it''s, which DQL reads back as a single quote.
        return value.replace("'", "''");
    }

    /**
     * Maps each jar kind to the integer that createDmcJar stores in the jar_type attribute.
     */
    private enum JarType
    {
        INTERFACE(1), IMPLEMENTATION(2);

        private int type;

        private JarType(int type)
        {
            this.type = type;
        }

        public int toInteger()
        {
            return type;
        }
    }

    /**
     * Manual entry point that connects to a fixed docbase and deletes one standard module with
     * verbose output; the session is released in finally even if the deletion throws.
     */
    public static void main(String[] args) throws DfException
    {
        IDfSessionManager mgr = DocbaseUtils.createIDfSessionManager(
        		"testdocbase", "dmadmin", "<password>");
        IDfSession session = null;
        try
        {
            session = mgr.newSession("testdocbase");

            deleteStandardBOFModule(session, "EmailOutboundDesignModule", true);
        }
        finally
        {
            if (session != null)
                mgr.release(session);
        }
    }
}
