select id, f_value from {RESOURCE.table} where '{ENV.PATH}' <> '' order by id
