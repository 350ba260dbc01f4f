/*
 * Immutable identity of an element, made of type, universe, org, name and version, any of which
 * may be null. The static factories build keys for checked-out projects, revisions, tags or no
 * version, and the with* methods return modified copies and leave the receiver unchanged. The
 * string forms join org and name with '-' and then add version and universe, and hashCode and
 * equals both cover all five fields.
 */
package dorriria.core.impl;

import dorriria.api.common.ElementType;
import dorriria.api.common.IElementKey;
import dorriria.api.common.IVersion;
import dorriria.core.util.DorriRiaException;
import dorriria.util.ObjectUtil;
import dorriria.util.StringUtil;

import java.io.File;

/**
 * Identifies an dorriria element.
 *
 * <p>
 * Dorriria elements include components, modules, libraries, etc.
 * Non-dorriria element can have keys too.
 *
 */
public class EKey implements IElementKey {
    /**
     * Universe of project (source) elements.
     */
    public static final String UNIVERSE_PROJECT = "project";
    /**
     * Universe of released elements.
     */
    public static final String UNIVERSE_RELEASE = "release";

    /**
     * Categorization of the type of the element.
     */
    public final ElementType type;

    /**
     * Universe this element belongs to. May be null.
     */
    public final String universe;

    /**
     * Organization name.
     */
    public final String org;

    /**
     * Name of the element.
     */
    public final String name;

    /**
     * Version of the element.
     */
    public final Version version;

    /**
     * When no type is given, it is read from the project's "meta" subdirectory, which fails unless
     * a component or module declaration is found there. The directory name supplies org and name,
     * for example "acme-core" gives org "acme" and name "core", with revision "working" and no
     * branch.
     */
    public static EKey newWorkingKey(ElementType type, File projectDir) throws DorriRiaException {
        if (type ==null)   type = DorriRiaUtil.determineElementType(projectDir);
        return newWorkingKey_(type,projectDir.getName(),"working");
    }

    /**
     * Used to represent an element that is checked out.
     *
     * @param type
     *      The type of the element.
     * @param org_name
     *      Directory name of the form [org]-[name].
     */
    private static EKey newWorkingKey_(ElementType type, String org_name, String revision) throws DorriRiaException {
        // Exactly two parts are required: "acme-my-lib" splits into three and "acme" into one, and
        // both are rejected, so neither org nor name may contain '-'.
        String[] ss = org_name.split("-");
        if(ss.length!=2)
            throw DorriRiaException.newProblem("Expected form of dorriria project directories is [org]-[name], got: "+org_name);
        // Working keys always belong to the project universe.
        return newRevision(type, UNIVERSE_PROJECT, ss[0], ss[1], null, revision);
    }

    public static EKey newRevision(ElementType type, String universe, String org, String name, String branch, String revision) throws DorriRiaException {
        return new EKey(type,universe,org,name,Version.newRevision(branch, revision));
    }

    public static EKey newTagged(ElementType type, String universe, String org, String name, String version) throws DorriRiaException {
        return new EKey(type,universe,org,name,Version.newTag(version));
    }

    /**
     * Creates an EKey without a version.
     */
    public static EKey newUnversioned(String universe, String org, String name) {
        // Type and version are both null here, so fullnameAndVersion adds no version suffix for
        // such a key.
        return new EKey(null,universe,org,name,null);
    }

    public EKey(ElementType type, String universe, String org, String name, Version version) {
        this.type = type;
        this.universe = universe;
        this.org = org;
        this.name = name;
        this.version = version;
    }

    public EKey withOrg(String newOrg) {
        return new EKey(type,universe,newOrg,name,version);
    }

    public EKey withVersion(Version version) {
        return new EKey(type,universe,org,name,version);
    }

    public EKey withTag(String tag) {
        return withVersion(Version.newTag(tag));
    }

    /**
     * Requires a non-null version; the new revision is applied through the current version rather
     * than built from scratch.
     */
    public EKey withRevision(String revision) {
        return withVersion(version.withRevision(revision));
    }

    public EKey withType(ElementType type) {
        return new EKey(type,universe,org,name,version);
    }

    /**
     * Same "org-name" form that newWorkingKey_ parses back, which round-trips only when neither
     * part contains '-'.
     */
    public String getDefaultWorkspaceName() {
        return org+'-'+name;
    }

    /**
     * Moves the key into the project universe with revision "working", keeping type, org and name.
     */
    public EKey asWorking() {
        return new EKey(type,UNIVERSE_PROJECT,org,name,version.withRevision("working"));
    }

    /**
     * Returns org-name combination. Always the same regardless of the version.
     */
    public String fullname() {
        return org+'-'+name;
    }

    /**
     * Returns "org-name-version"
     */
    public String fullnameAndVersion() {
        String r = fullname();
        if (version!=null)  r+="-"+version;
        return r;
    }

    /**
     * Returns "universe/org-name-version"
     */
    public String fullnameAndVersionAndUniverse() {
        // For universe "project", org "acme", name "core" and no version, this gives
        // "project/acme-core".
        String r = fullnameAndVersion();
        if (universe!=null)  r= universe +'/'+ r;
        return r;
    }

    @Override
    public String toString() {
        // A null type prints as "null" through string concatenation before being padded to width
        // 9.
        return StringUtil.rpad(9, type +"")+" "+fullnameAndVersionAndUniverse();
    }

    public File getSubDirectory(File libraryDir) {
        return new File(libraryDir, asLibraryPath());
    }


    public String asLibraryPath() {
        // A tag gives "org-name/tag/", for example "acme-core/1.0/", and otherwise branch and
        // revision each become a directory level.
        if (version.isTag())
            return fullname()+'/'+version.getTag()+'/';
        else
            return fullname()+'/'+version.getBranch()+'/'+version.getRevision()+'/';
    }

    @Override
    public int hashCode() {
        // Built from the same five fields that equals compares, so equal keys hash alike.
        return ObjectUtil.hashOf(type)+ObjectUtil.hashOf(universe)+ObjectUtil.hashOf(org)+ObjectUtil.hashOf(name)+ObjectUtil.hashOf(version);
    }

    @Override
    public boolean equals(Object obj) {
        // Keys that differ only in universe, for example "project" and "release", are not equal.
        EKey b = (EKey)obj;
        return ObjectUtil.areEqual(type,b.type) &&
                ObjectUtil.areEqual(universe,b.universe) &&
                ObjectUtil.areEqual(org,b.org) &&
                ObjectUtil.areEqual(name,b.name) &&
                ObjectUtil.areEqual(version,b.version);
    }

    public String getOrg() {
        return org;
    }

    public String getName() {
        return name;
    }

    public ElementType getType() {
        return type;
    }

    public IVersion getVersion() {
        return version;
    }

}
