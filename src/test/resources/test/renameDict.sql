update t_dict set f_value = '{to}' where f_value = '{from}'
