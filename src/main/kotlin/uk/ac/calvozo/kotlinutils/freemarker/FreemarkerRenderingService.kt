/*
 * Renders a named FreeMarker template with a model map into a String, loading the template through
 * the injected Spring FreeMarker configuration. Lookup and write failures become
 * IllegalStateException, while template processing errors propagate unchanged.
 */
package uk.ac.calvozo.kotlinutils.freemarker

import freemarker.template.Template
import org.springframework.stereotype.Service
import org.springframework.web.servlet.view.freemarker.FreeMarkerConfig
import java.io.IOException
import java.io.StringWriter

@Service
class FreemarkerRenderingService(private val freemarkerConfig: FreeMarkerConfig) {
  fun processTemplate(templateName: String, model: Map<String, Any>): String {
    // invoke freemarker processing and return the processed template as a string
    try {
      val template = freemarkerConfig.configuration.getTemplate(templateName)
      StringWriter().use { writer ->
        template.process(model, writer)
        return writer.toString()
      }
    } catch (e: IOException) {
      // Any IOException raised while loading or processing the template ends up here, with the
      // same message.
      throw IllegalStateException("Cannot locate template $templateName", e)
    }
  }
}
