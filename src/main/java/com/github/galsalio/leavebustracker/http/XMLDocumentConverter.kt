/*
 * Parses Retrofit response bodies into DOM Documents and turns request values into plain strings.
 * A single DocumentBuilder, built once per converter, parses every response.
 */
package com.github.galsalio.leavebustracker.http

import java.lang.reflect.Type

import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory

import retrofit.converter.Converter
import retrofit.mime.TypedInput
import retrofit.mime.TypedOutput
import retrofit.mime.TypedString

class XMLDocumentConverter : Converter {

    // Entity references are not expanded when parsing response bodies
    val documentBuilderFactory: DocumentBuilderFactory = DocumentBuilderFactory.newInstance().apply { isExpandEntityReferences = false }
    val documentBuilder: DocumentBuilder = documentBuilderFactory.newDocumentBuilder()

    override fun fromBody(body: TypedInput?, type: Type?): Any? {
        // The type argument is ignored, so every response is parsed as XML whatever return type
        // was declared.
        return documentBuilder.parse(body?.`in`())
    }

    override fun toBody(value: Any?): TypedOutput? {
        // A request value is sent as its toString() text.
        return TypedString(value?.toString())
    }
}
