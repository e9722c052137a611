-- Stand-in for the repository server: the schema of one docbase (an H2 database).
-- One table per repository type that the code reads or writes, with only the attributes it names.

-- ==== part 1: sessions, objects, folders, content, users, modules, listener table ====

-- ==== part 2: workflow engine (processes, activities, workflows, workitems, variables) ====
