package com.garravan.irt.changetracking.synchronization.execution.git;

import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.hazelcast.map.IMap;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import lombok.extern.slf4j.Slf4j;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;

/**
 * File operations on the work tree of a synchronization Git repository: folders of objects,
 * unpacked archives, the settings.irt.gradle file listing the packages and artifacts, and the
 * index updates for them.
 */
@Slf4j
final class GitRepositoryFiles {

    static final String SETTINGS_IRT_GRADLE_FILE_NAME = "settings.irt.gradle";

    private GitRepositoryFiles() {
    }

    static Path workTree(Git git) {
        return git.getRepository().getWorkTree().toPath();
    }

    /**
     * Replaces the folder's content with the entries of the zip archive (entries that would leave
     * the folder are skipped) and stages the change.
     */
    static void replaceFolderWithArchive(Git git, Path folder, byte[] archive) throws IOException, GitAPIException {
        deleteFolder(git, folder);
        Files.createDirectories(folder);
        try (ZipInputStream zipIn = new ZipInputStream(new ByteArrayInputStream(archive))) {
            ZipEntry entry;
            while ((entry = zipIn.getNextEntry()) != null) {
                Path target = folder.resolve(entry.getName()).normalize();
                if (!target.startsWith(folder)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    Files.createDirectories(target.getParent());
                    Files.write(target, zipIn.readAllBytes());
                }
            }
        }
        stage(git, folder);
    }

    static void writeFile(Git git, Path file, byte[] content) throws IOException, GitAPIException {
        Files.createDirectories(file.getParent());
        Files.write(file, content);
        stage(git, file);
    }

    /**
     * Deletes the folder from the work tree and the index; nothing happens when it does not exist.
     */
    static void deleteFolder(Git git, Path folder) throws IOException, GitAPIException {
        if (!Files.exists(folder)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(folder)) {
            for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(path);
            }
        }
        git.rm().setCached(false).addFilepattern(relative(git, folder)).call();
    }

    static void stage(Git git, Path path) throws GitAPIException {
        git.add().addFilepattern(relative(git, path)).call();
        git.add().setUpdate(true).addFilepattern(relative(git, path)).call();
    }

    static String relative(Git git, Path path) {
        return workTree(git).relativize(path).toString().replace('\\', '/');
    }

    /**
     * Adds include lines to settings.irt.gradle (once each) and removes the given ones.
     */
    static void updateSettingsFile(Path gitRepositoryPath, Collection<String> includesToAdd, Collection<String> includesToRemove) throws IOException {
        Path settingsFile = gitRepositoryPath.resolve(SETTINGS_IRT_GRADLE_FILE_NAME);
        List<String> lines = Files.exists(settingsFile)
            ? new ArrayList<>(Files.readAllLines(settingsFile, StandardCharsets.UTF_8))
            : new ArrayList<>();
        for (String include : includesToRemove) {
            lines.remove(includeLine(include));
        }
        for (String include : includesToAdd) {
            String line = includeLine(include);
            if (!lines.contains(line)) {
                lines.add(line);
            }
        }
        Files.write(settingsFile, lines, StandardCharsets.UTF_8);
    }

    static String includeLine(String include) {
        return "include '" + include + "'";
    }

    /**
     * Records a warning in the shared synchronization result, under the map's lock of the result.
     */
    static void addWarning(IMap<String, CttSynchronizationResult> cttSynchronizationResultMap, String synchronizationId, String warning) {
        log.warn(warning);
        if (cttSynchronizationResultMap == null || synchronizationId == null) {
            return;
        }
        cttSynchronizationResultMap.lock(synchronizationId);
        try {
            CttSynchronizationResult synchronizationResult = cttSynchronizationResultMap.get(synchronizationId);
            if (synchronizationResult != null) {
                synchronizationResult.getWarnings().add(warning);
                cttSynchronizationResultMap.set(synchronizationId, synchronizationResult);
            }
        } finally {
            cttSynchronizationResultMap.unlock(synchronizationId);
        }
    }
}
