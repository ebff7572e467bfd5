drop table if exists t_dept, t_emp, t_dept_info;
create table t_dept (id varchar(32) primary key, f_name varchar(50));
create table t_emp (id varchar(32) primary key, f_name varchar(50), f_dept_id varchar(32));
create table t_dept_info (id varchar(32) primary key, f_title varchar(50));
