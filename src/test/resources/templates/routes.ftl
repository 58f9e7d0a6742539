${route("User:show", 7)}|${route("User:search", "kotlin")}|${route("edit")}
