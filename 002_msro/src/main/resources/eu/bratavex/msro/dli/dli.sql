create table datasource (id varchar primary key, export_id varchar not null, visible boolean not null default true);
create table publisher (id varchar primary key, name varchar not null);

create table dli_object (pid varchar, pid_type varchar, title varchar[], authors varchar[], creation_date varchar, type varchar,
	completion_status varchar, primary key (pid, pid_type));
create table dli_provenance (pid varchar, pid_type varchar, ds_id varchar references datasource, provision_mode varchar,
	completion_status varchar, contribution varchar, collection_date varchar, publisher varchar, primary key (pid, pid_type, ds_id));
create table dli_relation (source_pid varchar, source_pid_type varchar, target_pid varchar, target_pid_type varchar, relation varchar,
	target_type varchar, record_id varchar, primary key (source_pid, source_pid_type, target_pid, target_pid_type, relation));
create table dli_relation_provenance (source_pid varchar, source_pid_type varchar, target_pid varchar, target_pid_type varchar,
	relation varchar, ds_id varchar references datasource, provision_mode varchar, completion_status varchar, collection_date varchar,
	primary key (source_pid, source_pid_type, target_pid, target_pid_type, relation, ds_id));

create table inverse_relation (relation varchar primary key, inverse varchar not null);
insert into inverse_relation values ('References', 'IsReferencedBy'), ('IsReferencedBy', 'References'), ('Cites', 'IsCitedBy'),
	('IsCitedBy', 'Cites'), ('IsSupplementTo', 'IsSupplementedBy'), ('IsSupplementedBy', 'IsSupplementTo');

create table temp_object (like dli_object);
create table temp_provenance (like dli_provenance);
create table temp_relation (like dli_relation);
create table temp_relation_provenance (like dli_relation_provenance);

create view exported_view as
select o.pid_type, o.pid, o.title, o.authors, o.creation_date, o.type, o.completion_status,
	(select json_agg(json_build_object('ds_id', p.ds_id, 'provision_mode', p.provision_mode, 'completion_status', p.completion_status,
		'contribution', p.contribution, 'collection_date', p.collection_date, 'publisher', p.publisher))
		from dli_provenance p where p.pid = o.pid and p.pid_type = o.pid_type)::text as provenance,
	(select json_agg(json_build_object('record_id', r.record_id, 'source_pid', r.source_pid, 'target_type', r.target_type,
		'target_pid', r.target_pid, 'target_pid_type', r.target_pid_type, 'title', t.title[1], 'authors', t.authors,
		'relation', r.relation, 'completion_status', t.completion_status, 'datasources',
		(select json_agg(json_build_object('ds_id', rp.ds_id, 'provision_mode', rp.provision_mode,
			'completion_status', rp.completion_status, 'collection_date', rp.collection_date))
			from dli_relation_provenance rp where rp.source_pid = r.source_pid and rp.source_pid_type = r.source_pid_type
			and rp.target_pid = r.target_pid and rp.target_pid_type = r.target_pid_type and rp.relation = r.relation)))
		from dli_relation r left join dli_object t on t.pid = r.target_pid and t.pid_type = r.target_pid_type
		where r.source_pid = o.pid and r.source_pid_type = o.pid_type)::text as relations
from dli_object o;
