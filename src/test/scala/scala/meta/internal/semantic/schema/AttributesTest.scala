/*
 * Tests the generated Attributes message along every path it offers: immutable builders and
 * updates, exact binary encoding, parsing with merging and skipping of unknown fields, the text
 * form, and reflection through both the Java and the Scala descriptors. Most tests start from the
 * shared fixture full, which sets all seven fields, so each round trip covers every field. Each
 * test builds its own values and depends on no other test.
 */
package scala.meta.internal.semantic.schema

import scala.collection.JavaConverters._

import com.google.protobuf.CodedInputStream
import org.junit.Assert._
import org.junit.Test
import scalapb.descriptors.{PMessage, PRepeated, PString}

class AttributesTest {
  private val full = Attributes(
    filename = "A.scala",
    contents = "object A",
    dialect = "Scala212",
    names = Seq(ResolvedName(), ResolvedName()),
    messages = Seq(Message()),
    denotations = Seq(SymbolDenotation(), SymbolDenotation(), SymbolDenotation()),
    sugars = Seq(Sugar()))

  @Test def makeAndChange(): Unit = {
    assertEquals(Attributes.defaultInstance, Attributes())
    val a = Attributes(filename = "A.scala", names = Seq(ResolvedName()))
    assertEquals(a.copy(dialect = "Scala212"), a.withDialect("Scala212"))
    // addNames appends to the existing repeated field, so the one entry already in a becomes two.
    assertEquals(a.copy(names = Seq(ResolvedName(), ResolvedName())), a.addNames(ResolvedName()))
    assertEquals(a.copy(sugars = Seq(Sugar(), Sugar())), a.addAllSugars(List(Sugar(), Sugar())))
    assertEquals(Attributes(filename = "A.scala"), a.clearNames)
    assertEquals(a.copy(filename = "B.scala", names = Seq(ResolvedName(), ResolvedName())),
      a.update(_.filename := "B.scala", _.names :+= ResolvedName()))
  }

  @Test def writeBinary(): Unit = {
    val x = full.copy(contents = "", names = Seq(ResolvedName()), denotations = Seq(SymbolDenotation()))
    // Each empty sub-message is written as a tag plus length 0: 18 is field 2 with wire type 2
    // (2*8+2), 26 is field 3, 34 is field 4 and 50 is field 6. 58 is field 7 followed by length 8,
    // and 74 is field 9 followed by length 7. The empty contents adds no bytes.
    val expected = Array(18, 0, 26, 0, 34, 0, 50, 0, 58, 8) ++ "Scala212".map(_.toInt) ++ Array(74, 7) ++ "A.scala".map(_.toInt)
    assertArrayEquals(expected.map(_.toByte), x.toByteArray)
    assertEquals(expected.length, x.serializedSize)
  }

  @Test def readBinary(): Unit = {
    assertEquals(full, Attributes.parseFrom(full.toByteArray))
    val base = Attributes(filename = "A.scala", dialect = "Scala211", names = Seq(ResolvedName()))
    val other = Attributes(filename = "B.scala", names = Seq(ResolvedName()), sugars = Seq(Sugar()))
    // Merging replaces filename with the non-empty value in other, keeps dialect because other
    // leaves it unset, and appends names and sugars.
    assertEquals(Attributes(filename = "B.scala", dialect = "Scala211", names = Seq(ResolvedName(), ResolvedName()), sugars = Seq(Sugar())),
      base.mergeFrom(CodedInputStream.newInstance(other.toByteArray)))
    // field 5 is unknown to Attributes, field 1 to ResolvedName
    val unknown = Array(40, 1, 18, 2, 8, 1, 74, 1, 'f').map(_.toByte)
    // Byte trace: 40 is field 5 as a varint with value 1, which is skipped. Then 18,2 is a names
    // entry whose body 8,1 is skipped, leaving an empty ResolvedName. Last, 74,1,'f' gives
    // filename "f".
    assertEquals(Attributes(filename = "f", names = Seq(ResolvedName())), Attributes.parseFrom(unknown))
  }

  @Test def textForm(): Unit = {
    val text = full.toString
    assertTrue(text, text.contains("filename: \"A.scala\"") && text.contains("names {"))
    assertEquals(full, Attributes.fromAscii(text))
  }

  @Test def javaDescriptors(): Unit = {
    val descriptor = Attributes.javaDescriptor
    assertEquals("scala.meta.internal.semantic.schema.Attributes", descriptor.getFullName)
    assertEquals(7, descriptor.getFields.size)
    val x = full.withContents("")
    assertEquals("A.scala", x.getFieldByNumber(9))
    assertNull(x.getFieldByNumber(8))
    assertEquals(x.names, x.getFieldByNumber(2))
    // Null entries are dropped, so fromFieldsMap gets only fields that hold values and must
    // rebuild x from them.
    val values = descriptor.getFields.asScala.map(f => f -> x.getFieldByNumber(f.getNumber)).filter(_._2 != null).toMap
    assertEquals(x, Attributes.fromFieldsMap(values))
    for ((number, companion) <- Seq(2 -> ResolvedName, 3 -> Message, 4 -> SymbolDenotation, 6 -> Sugar)) {
      assertSame(companion, Attributes.messageCompanionForFieldNumber(number))
      assertEquals(descriptor.findFieldByNumber(number).getMessageType, companion.javaDescriptor)
    }
    val foreign = com.google.protobuf.DescriptorProtos.FileDescriptorProto.getDescriptor.getFields.get(0)
    // A descriptor taken from a different message is refused rather than ignored.
    assertThrows(classOf[IllegalArgumentException], () => Attributes.fromFieldsMap(Map(foreign -> "x")))
  }

  @Test def scalaDescriptors(): Unit = {
    val descriptor = Attributes.scalaDescriptor
    assertEquals(full, Attributes.messageReads.read(full.toPMessage))
    assertEquals(PString("A.scala"), full.getField(descriptor.findFieldByNumber(9).get))
    // Each empty ResolvedName shows up as a PMessage with an empty field map.
    assertEquals(PRepeated(Vector(PMessage(Map()), PMessage(Map()))), full.getField(descriptor.findFieldByNumber(2).get))
    val foreign = com.google.protobuf.descriptor.FileDescriptorProto.scalaDescriptor.fields.head
    assertThrows(classOf[IllegalArgumentException], () => full.getField(foreign))
    assertEquals("Expected PMessage", assertThrows(classOf[RuntimeException], () => Attributes.messageReads.read(PString("x"))).getMessage)
  }
}
