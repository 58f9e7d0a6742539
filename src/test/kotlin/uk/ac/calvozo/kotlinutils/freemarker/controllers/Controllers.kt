/*
 * Declares the mappings the reverse-routing tests resolve against; the handlers only return view
 * names, so what matters is the paths, path variables and the request parameter.
 */
package uk.ac.calvozo.kotlinutils.freemarker.controllers

import org.springframework.stereotype.Controller
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestParam

@Controller
@RequestMapping("/users")
class UserController {
	@GetMapping("/{id}")
	fun show(@PathVariable id: String) = "user"

	@GetMapping("/search")
	fun search(@RequestParam q: String) = "search"

	@GetMapping("/{id}/edit")
	fun edit(@PathVariable id: String) = "edit"
}

/**
 * Its edit action shares a name with UserController's, so which route "edit" gives depends on the
 * controller name in play.
 */
@Controller
class HomeController {
	@GetMapping("/edit")
	fun edit() = "edit"
}
