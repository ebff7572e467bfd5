select id, f_name, f_amount from {RESOURCE.table} where f_name like '{prefix}%' order by id
