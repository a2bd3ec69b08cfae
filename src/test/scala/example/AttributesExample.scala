package example

import java.io.{FileInputStream, FileOutputStream}
import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Paths}

import scala.meta.internal.semantic.schema.Attributes

/** Writes the attributes of one source file in the binary form, reads them back and prints their text form.
  *
  * Usage: AttributesExample <source file> <output file>
  */
object AttributesExample {
  def main(args: Array[String]): Unit = {
    val Array(source, output) = args
    val contents = new String(Files.readAllBytes(Paths.get(source)), StandardCharsets.UTF_8)
    val attributes = Attributes(filename = source, contents = contents, dialect = "Scala212")
    val out = new FileOutputStream(output)
    try attributes.writeTo(out) finally out.close()
    val in = new FileInputStream(output)
    val read = try Attributes.parseFrom(in) finally in.close()
    println(read)
  }
}
