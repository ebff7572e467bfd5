select f_amount, row_number() over (order by id) rn from t_order where f_name like '{prefix}%'
