package dorriria.core.impl;

import dorriria.api.common.ElementType;
import dorriria.api.common.Scope;
import dorriria.api.plugin.IPropertyMap;
import dorriria.api.repo.AbstractSourceRepository;
import dorriria.api.repo.IRepository;
import dorriria.api.repo.RepositoryPluginException;
import dorriria.core.conf.ConfExpr;
import dorriria.core.conf.ConfExprException;
import dorriria.core.conf.ConfMapping;
import dorriria.core.conf.ConfSet;
import dorriria.core.conf.Parser;
import dorriria.core.util.DorriRiaException;
import dorriria.core.util.PathJanitor;
import dorriria.util.FileUtil;
import dorriria.xml.Xml;

import java.io.File;
import java.io.FileFilter;
import java.util.List;

/**
 * Static utility methods for building the dorriria engine.
 */
public class DorriRiaUtil {

    /**
     * Conversion from {@link Exception} that {@link AbstractSourceRepository#getHeadRevision()}
     * can raise to {@link DorriRiaException}.
     */
    public static String getHeadRevision(AbstractSourceRepository repo) throws DorriRiaException {
        try {
            // Only RepositoryPluginException is wrapped; other exceptions pass through unchanged.
            return repo.getHeadRevision();
        } catch (RepositoryPluginException e) {
            throw DorriRiaException.wrapPluginException("Could not fetch head revision of '"+repo.getUri()+"'",e);
        }
    }

    public static Version asVersion(Xml.Version v) {
        return asVersion(v,null);
    }

    public static Version asVersion(Xml.Version v, Version default_) {
        String tag = v.getTag();
        // A tag wins over branch and revision; the default is used only when all three are null.
        if (tag!=null)
            return Version.newTag(tag);
        else
        if (v.getBranch()!=null || v.getRevision()!=null)
            return Version.newRevision(v.getBranch(),v.getRevision());
        else
            return default_;
    }

    /**
     * Parses well-formed and valid XML as defined by {@link Xml}, and produces a friendly exception message
     * in case of format error.
     * @param f
     *      XML file to be transcoded.
     * @param pathJanitor
     *      Used to make the error message more pleasant.
     */
    public static Xml parseXml(PathJanitor pathJanitor, File f) throws DorriRiaException {
        try {
            return Xml.deserialize(f);
        } catch (Exception e) {
            // Any failure, including I/O, is reported as a problem with the display path, keeping
            // only the message.
            throw DorriRiaException.newProblem(pathJanitor.formatAsDisplayPath(f)+" : "+e.getMessage());
        }
    }

    /**
     * Default {@link FileFilter} that skips ".svn" entries.
     */
    private static final FileFilter FILEFILTER_DEFAULT = new FileFilter() {
        public boolean accept(File f) {
            return !".svn".equals(f.getName());
        }
    };

    /**
     * Gets the {@link FileFilter} to be used to determine which source
     * files to archive.
     */
    public static FileFilter getFileFilter(IRepository repo) {
        // Non-source repositories always get the default filter; a source repository's null filter
        // also falls back to it.
        if (!(repo instanceof AbstractSourceRepository))    return FILEFILTER_DEFAULT;  // default

        AbstractSourceRepository srepo = (AbstractSourceRepository) repo;
        FileFilter r = srepo.getFileFilter();
        if (r==null)    r= FILEFILTER_DEFAULT;
        return r;
    }

    public static final String FILENAME_CMP_DECL = "component.xml";
    public static final String FILENAME_CMP_BUILD = "component-assembly.xml";
    public static final String FILENAME_MOD_DECL = "module.xml";
    public static final String FILENAME_MOD_BUILD = "module-build.xml";


    public static String elementType2xmlName(ElementType elementType) {
        switch (elementType) {
        // Any element type other than component or module is not expected here.
        default: throw new Error("!");
        case component:
            return FILENAME_CMP_DECL;
        case module:
            return FILENAME_MOD_DECL;
        }
    }

    public static  String elementType2buildXmlName(ElementType elementType) {
        switch (elementType) {
        default: throw new Error("!");
        case component:
            return FILENAME_CMP_BUILD;
        case module:
            return FILENAME_MOD_BUILD;
        }
    }

    /**
     * Takes a directory and determines if it's a component, module, etc, and returns the corresponding {@link ElementType}.
     *
     * @param directory
     *      Root directory that should contain "meta" subdir (normally the directory in the repository where
     *      dorriria project files live)
     */
    public static ElementType determineElementType(File directory) throws DorriRiaException {
        File metaDir = new File(directory, "meta");
        // Component is checked before module, so a meta dir holding both files is a component.
        if (new File(metaDir, FILENAME_CMP_DECL).isFile())
            return ElementType.component;

        if (new File(metaDir, FILENAME_MOD_DECL).isFile())
            return ElementType.module;

        throw DorriRiaException.newProblem("Not an dorriria directory: "+ FileUtil.canonicalFile(directory));
    }


    /**
     * Converts the scope name (e.g., "compile") to {@link Scope} instance.
     * @param default_
     *      Default value returned if the name is missing.
     */
    public static Scope getScope(String name, Scope default_) {
        Scope r = Scope.get(name);
        if (r==null)    return default_;
        return r;
    }

    /**
     * Parse mapping attribute in the default manner.
     */
    public static ConfMapping parseMapping(String mapping) throws DorriRiaException {
        return parseMapping(mapping, ConfMapping.EMPTY);
    }

    /**
     * Parse mapping attribute with non-default semantics.
     */
    public static ConfMapping parseMapping(String mapping, ConfMapping default_) throws DorriRiaException {
        // Only a null mapping gets the default; an empty string is parsed.
        if (mapping==null)  return default_;

        try {
            return Parser.parseConfMapping(mapping);
        } catch (ConfExprException e) {
            throw DorriRiaException.newProblem("Invalid mapping '"+mapping+"' - "+e.getMessage());
        }
    }

    public static ConfExpr parseConfExpr(String expr) throws DorriRiaException {
        try {
            return Parser.parseConfExpr(expr);
        } catch (ConfExprException e) {
            throw DorriRiaException.newProblem("Invalid expr '"+expr+"' - "+e.getMessage());
        }
    }

    public static boolean evaluateConfExpr(String expr, ConfSet confs) throws DorriRiaException {
        ConfExpr r = parseConfExpr(expr);
        return r.evaluate(confs);
    }

    public static ConfSet parseConfSet(String confSet) throws DorriRiaException {
        try {
            return Parser.parseConfSet(confSet);
        } catch (ConfExprException e) {
            throw DorriRiaException.newProblem("Invalid conf set '"+confSet+"' - "+e.getMessage());
        }
    }

    /**
     * Puts into {@code r} the properties whose conf expression matches the configuration.
     */
    public static IPropertyMap configureProperties(IPropertyMap r, ConfSet configuration, List<Xml.Property> propList) throws DorriRiaException {
        for (Xml.Property p : propList) {
            // A property with null confs always matches, since a null expression parses to TRUE; a
            // later match for the same key replaces an earlier one.
            if (evaluateConfExpr(p.confs,configuration)) {
                r.put(p.key, p.getValue());
            }
        }
        return r;
    }

}
