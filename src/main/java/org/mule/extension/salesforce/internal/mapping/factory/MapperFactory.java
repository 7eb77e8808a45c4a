/*
 * Builds the bean mappers used by the mapping layer: one backed by Dozer and one for custom
 * queries. The Dozer path finds the classpath folder mapping/dozer through the thread's context
 * class loader. When that folder sits inside a jar, it first opens the jar as a file system so the
 * folder can be listed. It then collects every entry name and gives them to a new DozerBeanMapper
 * wrapped in DozerMapper. Any failure to find or read the folder surfaces as the unchecked
 * DozerMapperInitializationException.
 */
package org.mule.extension.salesforce.internal.mapping.factory;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.dozer.DozerBeanMapper;
import org.mule.extension.salesforce.internal.mapping.BeanMapper;
import org.mule.extension.salesforce.internal.mapping.custom.CustomQueryMapper;
import org.mule.extension.salesforce.internal.mapping.dozer.DozerMapper;
import org.mule.extension.salesforce.internal.mapping.factory.exception.DozerMapperInitializationException;

public class MapperFactory {

    public BeanMapper dozerBased() {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

        // Null when no classpath entry holds mapping/dozer, which is turned into an exception
        // rather than a later NullPointerException.
        URL dozerMappingFolder = classLoader.getResource("mapping/dozer");
        if (dozerMappingFolder == null) {
            throw new DozerMapperInitializationException("Mapping files folder not found.");
        }

        try {
            URI folder = dozerMappingFolder.toURI();
            // Inside a jar the folder is read through the jar's file system, opened by the first call.
            if ("jar".equals(folder.getScheme())) {
                try {
                    FileSystems.newFileSystem(folder, Collections.emptyMap());
                } catch (FileSystemAlreadyExistsException e) {
                    // opened by an earlier call
                }
            }
            List<String> mappingFiles;
            // Paths.get on a jar URI only resolves once the jar file system above is open.
            // Files.list is not recursive, and the try-with-resources closes the directory stream.
            try (Stream<Path> paths = Files.list(Paths.get(folder))) {
                // Each entry gets the same prefix used in the lookup above, so a listed "a.xml"
                // becomes "mapping/dozer/a.xml".
                mappingFiles = paths
                    .map(path -> "mapping/dozer/" + path.getFileName().toString())
                    .collect(Collectors.toList());
            }

            DozerBeanMapper dozerBeanMapper = new DozerBeanMapper();
            dozerBeanMapper.setMappingFiles(mappingFiles);

            return new DozerMapper(dozerBeanMapper);
        } catch (IOException e) {
            // Both checked failures, listing the folder here and toURI below, become the same
            // unchecked exception without the cause.
            throw new DozerMapperInitializationException("Unable to fetch mapping files.");
        } catch (URISyntaxException e) {
            throw new DozerMapperInitializationException("Unable to fetch mapping files.");
        }
    }

    /**
     * Needs no classpath files, and returns a fresh instance on each call.
     */
    public BeanMapper customQueryBased() {
        return new CustomQueryMapper();
    }
}
