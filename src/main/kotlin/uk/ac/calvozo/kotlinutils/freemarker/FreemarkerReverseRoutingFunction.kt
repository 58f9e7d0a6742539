/*
 * Turns a template call such as "Controller:action" plus optional handler arguments into a URL for
 * a Spring MVC controller method. The controller class is resolved by name under the configured
 * base package, and MvcUriComponentsBuilder builds the URI from that method. The result is the
 * path, with the query string appended only when one exists.
 */
package uk.ac.calvozo.kotlinutils.freemarker

import freemarker.ext.beans.BeanModel
import freemarker.template.TemplateMethodModelEx
import javax.servlet.http.HttpServletRequest
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Component
import org.springframework.web.context.request.RequestContextHolder
import org.springframework.web.context.request.ServletRequestAttributes
import org.springframework.web.servlet.mvc.method.annotation.MvcUriComponentsBuilder
import org.springframework.web.util.UriComponents

@Component
class FreemarkerReverseRoutingFunction(@Value("\${ftl.rr.base}") private val baseControllerPackage:String) : TemplateMethodModelEx {

  override fun exec(arguments: MutableList<Any?>?): Any {
    if (arguments == null || arguments.size == 0) {
      throw IllegalArgumentException("Must provide one argument: controller name:action name")
    }
    var specifierString = arguments[0].toString()

    if (!specifierString.contains(":")) {
      // Derives controller name from current context if a controller name has not been supplied
      specifierString = "${(getCurrentHttpRequest()?.getAttribute("controller.name") as String?) ?: "Home"}:$specifierString"
    }

    val specifier = specifierString.split(":")

    // For "Module:list", this gives "<base>.ModuleController" and action "list"; any text after a
    // second colon is ignored. Class.forName throws if the class does not exist.
    val controller = "$baseControllerPackage.${specifier[0]}Controller"
    val action = specifier[1]
    val clazz = Class.forName(controller)

    @Suppress("LocalVariableName")
    val _args = ArrayList<Any?>()
    if (arguments.size > 1) {
      // BeanModel arguments are unwrapped to their Java objects so that typed handler parameters
      // can match. Every other argument is passed on as its string form.
      _args.addAll(arguments.subList(1, arguments.size).map {
        when (it) {
          is BeanModel -> it.wrappedObject
          else -> it.toString()
        }
      })
      return processComponents(MvcUriComponentsBuilder.fromMethodName(clazz, action, *_args.toTypedArray()).build())
    }
    else {
      return processComponents(MvcUriComponentsBuilder.fromMethodName(clazz, action).build())
    }
  }

  /**
   * For example, path "/a" with query "x=1" gives "/a?x=1", and with no query it gives just "/a".
   */
  fun processComponents(components: UriComponents): String {
    val queryStr = "?" + (components.query ?: "")
    return if (queryStr == "?")
      components.path!!
    else components.path!! + queryStr
  }

  /**
   * Returns null when the current thread has no servlet request bound.
   */
  fun getCurrentHttpRequest(): HttpServletRequest? {
    val requestAttributes = RequestContextHolder.getRequestAttributes()
    return if (requestAttributes is ServletRequestAttributes) {
      requestAttributes.request
    } else {
      null
    }
  }
}
