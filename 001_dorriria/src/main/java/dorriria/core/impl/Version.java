/*
 * Immutable value that names either a tag or a revision on a branch: a null branch marks a tag,
 * and the version field then holds the tag name; otherwise it holds the revision. The factory
 * methods replace an empty branch with "trunk" and an empty revision with "head". Revisions "head"
 * and "working" count as moving, and toString renders them differently from fixed revisions.
 */
package dorriria.core.impl;

import dorriria.api.common.IVersion;
import dorriria.util.ObjectUtil;
import dorriria.util.StringUtil;

public class Version implements IVersion {

    public static final Version TRUNK_HEAD = newRevision("head");

    private final String branch;
    private final String version;

    public static Version newTag(String version) {
        return new Version(null, version);
    }

    public static Version newRevision(String revision) {
        return newRevision("trunk", revision);
    }

    /**
     * Empty inputs fall back to the defaults, so newRevision(null, "") equals TRUNK_HEAD.
     * withRevision applies no such default to its revision argument.
     */
    public static Version newRevision(String branch, String revision) {
        if (StringUtil.isEmptyString(branch))
            branch = "trunk";
        if (StringUtil.isEmptyString(revision))
            revision = "head";
        return new Version(branch, revision);
    }

    private Version(String branch, String version) {
        this.branch = branch;
        this.version = version;
    }

    public Version withRevision(String revision) {
        String branch = this.branch;
        if (branch == null)
            branch = "trunk"; // default branch
        return new Version(branch, revision);
    }

    public Version withTag(String tag) {
        return new Version(null, tag);
    }

    public boolean isTag() {
        return branch == null;
    }

    public boolean isWorking() {
        return "working".equals(version);
    }

    /**
     * Goes through getRevision, so a tag named "head" is not head. isWorking compares the raw
     * version instead, so it also matches a tag named "working".
     */
    public boolean isHead() {
        return "head".equals(getRevision());
    }

    public boolean isMoving() {
        return isHead() || isWorking();
    }

    public String getBranch() {
        return branch;
    }

    public String getRevision() {
        return isTag() ? null : version;
    }

    public String getTag() {
        return isTag() ? version : null;
    }

    /**
     * Valid only on a tag, because getTag returns null otherwise. Cuts at the first dash, so
     * "1.2-rc-1" gives "1.2" and "1.2" stays "1.2".
     */
    public String getTagSuper() {
        final String t = getTag();
        final int dash = t.indexOf('-');
        if (dash == -1)
            return t;
        return t.substring(0, dash);
    }

    public boolean hasTagSub() {
        return -1 != getTag().indexOf('-');
    }

    public Version withoutTagSub() {
        return withTag(getTagSuper());
    }

    @Override
    public int hashCode() {
        return ObjectUtil.hashOf(branch) + ObjectUtil.hashOf(version);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Version))
            return false;
        Version b = (Version) obj;
        return ObjectUtil.areEqual(branch, b.branch) && ObjectUtil.areEqual(version, b.version);
    }

    @Override
    public String toString() {
        // A revision prints as "rev_42" on trunk and as "branch_b-rev_42" on branch b. A working
        // revision prints just "working", and a tag prints its name.
        if (!isTag()) {
            if (isWorking())
                return "working";

            String r = "rev_" + getRevision();
            if (!"trunk".equals(branch))
                r = "branch_" + branch + "-" + r;
            return r;
        }
        return version;
    }
}
