package org.evdevex.server.tools;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** Makes an instance from template/ for the tools' tests. */
public final class TemplateInstance
{
  private TemplateInstance()
  {
  }

  /** Copies the files of template/ into the folder, which becomes the instance, and returns it. */
  public static Path copyTo(Path instance) throws IOException
  {
    Path template = Path.of("template").toAbsolutePath();
    try (Stream<Path> files = Files.walk(template))
    {
      for (Path file : files.filter(Files::isRegularFile).collect(Collectors.toList()))
      {
        Path copy = instance.resolve(template.relativize(file).toString());
        Files.createDirectories(copy.getParent());
        Files.copy(file, copy);
      }
    }
    return instance;
  }
}
