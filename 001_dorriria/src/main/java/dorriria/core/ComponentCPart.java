package dorriria.core;

import dorriria.core.conf.ConfSet;
import dorriria.core.util.NameTemplate;
import dorriria.xml.Xml;

import java.io.File;

public class ComponentCPart extends CElement<Component>
{
    public ComponentCPart(Component component,
            ConfSet conf,
            ConfSet confSelected)
    {
        super(component, conf, confSelected);
    }

    @Override
    public BuildProject newBuildProject()
    {
        return new ComponentBuildProject(this);
    }

    @Override
    public EclipseProject newEclipseProject()
    {
        return new EclipseProject<Component>(this) {};
    }

    @Override
	public Release newRelease()
	{
        return new ComponentRelease(releaseFile());
    }

    @Override
    public ComponentCDependencies getDependencies()
    {
        return (ComponentCDependencies) super.getDependencies();
    }

    /**
     * Name of the assembled component file that
     * results from building this element.
     */
    public String releaseFileName()
    {
        String name = element.getNameTemplateOfOutput().apply(
                new NameTemplate.Model()
            {
                public String getValue(String varname)
                {
                    // The "confs" variable expands to the selected configuration as a file-name
                    // part, leaving out the configurations the component excludes from names; any
                    // other variable name yields null.
                    if ("confs".equals(varname)) {
                        return getConfigurationSelected().asFileTrailingPart(element.getConfsNotUsedInName());
                    }
                    else if ("version".equals(varname)) {
                        return element.key.version + "";
                    }
                    else {
                        return null;
                    }
                }
            });

        // Suffixes are appended after the template result, so they always come last, after any
        // version or confs part the template produces.
        name = name + getAdditionalSuffixes();

        return name;
    }

    /**
     * The assembled component file that
     * results from building this element, in the release directory.
     */
    public File releaseFile()
    {
        return new File(element.getReleaseDirectory(), releaseFileName());
    }

    /**
     * The additional suffixes to add to the generated component
     * based on the active configurations.
     * The suffixes of all matching configurations are appended in order.
     */
    public String getAdditionalSuffixes()
    {
        String suffixes = "";
        // Configurations are walked in declaration order, so the suffixes come out in that same
        // order; one without a suffix adds nothing.
        for (Xml.Configuration c : element.getDeclaration().configurations)
        {
            // Membership is tested against the active configuration, while the "confs" name part
            // uses the selected one.
            if (getConfiguration().includes(c.name)) {
                if (c.suffix != null) {
                    suffixes += c.suffix;
                }
            }
        }
        return suffixes;
    }
}
