package dorriria.assemble.zip;

import dorriria.api.IAssemblerArgument;
import dorriria.api.plugin.AbstractAssembler;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for a zip assembler plug-in, which can't be had here: zips the files of all its inputs
 * into its output directory under the release file name. Each file is named by its path below
 * the directory that all the files share, so files of one name from several modules stay apart.
 */
public class ZipAssembler extends AbstractAssembler {

    @Override
    public Collection<File> assemble(IAssemblerArgument arg) throws Exception {
        List<Path> files = new ArrayList<Path>();
        for (String name : arg.getInputMap().getNames()) {
            for (File f : arg.getInputMap().getFiles(name)) {
                if (f.isFile()) {
                    files.add(f.getAbsoluteFile().toPath());
                }
            }
        }
        Path common = files.isEmpty() ? null : files.get(0).getParent();
        for (Path f : files) {
            while (!f.startsWith(common)) {
                common = common.getParent();
            }
        }
        File zip = new File(arg.getOutputDirectory(), arg.getReleaseFileName());
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (Path f : files) {
                out.putNextEntry(new ZipEntry(common.relativize(f).toString().replace(File.separatorChar, '/')));
                Files.copy(f, out);
                out.closeEntry();
            }
        }
        arg.getLogger().log("Zipped " + files.size() + " file(s) into " + zip.getName());
        return Collections.singletonList(zip);
    }
}
