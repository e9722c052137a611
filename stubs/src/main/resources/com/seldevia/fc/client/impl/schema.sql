-- Stand-in for the repository server: the schema of one docbase (an H2 database).
-- One table per repository type that the code reads or writes, with only the attributes it names.

-- ==== part 1: sessions, objects, folders, content, users, modules, listener table ====
--
-- How a type is declared (both parts):
--   * a row in dm_type: name, super_name (NULL for a root type), java_class (the class of its
--     objects, a subclass of com.seldevia.fc.client.impl.PersistentObject; NULL = the supertype's);
--   * a table <type>_s: r_object_id VARCHAR(16) PRIMARY KEY and the type's own single attributes
--     (every type has one, even with no attribute of its own);
--   * a table <type>_r, only when the type has repeating attributes of its own: r_object_id
--     VARCHAR(16), i_position INT and one column per repeating attribute (values of one index
--     share a row).
-- Column types: VARCHAR (strings; ids are VARCHAR(16)), INT, BOOLEAN, DOUBLE, TIMESTAMP.
-- The stand-in then creates a view named after each type: r_object_id, r_object_type and every
-- single attribute of the type and its supertypes. Other tables are queried by their own name.

CREATE TABLE dm_type (name VARCHAR(64) PRIMARY KEY, super_name VARCHAR(64), java_class VARCHAR(256));
CREATE TABLE dmi_object_type (r_object_id VARCHAR(16) PRIMARY KEY, r_object_type VARCHAR(64) NOT NULL);
CREATE SEQUENCE dmi_id_seq START WITH 4096;
-- the content of a sysobject (one page)
CREATE TABLE dmr_content (parent_id VARCHAR(16) PRIMARY KEY, content BLOB);

INSERT INTO dm_type VALUES ('dm_sysobject', NULL, NULL);
CREATE TABLE dm_sysobject_s (r_object_id VARCHAR(16) PRIMARY KEY, object_name VARCHAR(255),
  i_chronicle_id VARCHAR(16), a_content_type VARCHAR(32), r_creation_date TIMESTAMP,
  r_modify_date TIMESTAMP, acl_name VARCHAR(64), acl_domain VARCHAR(64));
CREATE TABLE dm_sysobject_r (r_object_id VARCHAR(16), i_position INT, i_folder_id VARCHAR(16),
  r_version_label VARCHAR(32), r_aspect_name VARCHAR(255));
CREATE INDEX dm_sysobject_r_id ON dm_sysobject_r (r_object_id);
CREATE INDEX dm_sysobject_r_folder ON dm_sysobject_r (i_folder_id);

INSERT INTO dm_type VALUES ('dm_folder', 'dm_sysobject', NULL);
CREATE TABLE dm_folder_s (r_object_id VARCHAR(16) PRIMARY KEY);
CREATE TABLE dm_folder_r (r_object_id VARCHAR(16), i_position INT, r_folder_path VARCHAR(1024));
CREATE INDEX dm_folder_r_path ON dm_folder_r (r_folder_path);

INSERT INTO dm_type VALUES ('dm_document', 'dm_sysobject', NULL);
CREATE TABLE dm_document_s (r_object_id VARCHAR(16) PRIMARY KEY);

-- modules: a module is a folder that holds its jars
INSERT INTO dm_type VALUES ('dmc_module', 'dm_folder', NULL);
CREATE TABLE dmc_module_s (r_object_id VARCHAR(16) PRIMARY KEY, primary_class VARCHAR(255),
  implementation_technology VARCHAR(32), a_module_type VARCHAR(32), module_description VARCHAR(255));
CREATE TABLE dmc_module_r (r_object_id VARCHAR(16), i_position INT, a_interfaces VARCHAR(255));
INSERT INTO dm_type VALUES ('dmc_aspect_type', 'dmc_module', NULL);
CREATE TABLE dmc_aspect_type_s (r_object_id VARCHAR(16) PRIMARY KEY);
INSERT INTO dm_type VALUES ('dmc_jar', 'dm_document', NULL);
CREATE TABLE dmc_jar_s (r_object_id VARCHAR(16) PRIMARY KEY, jar_type INT);
INSERT INTO dm_type VALUES ('dmc_java_library', 'dm_folder', NULL);
CREATE TABLE dmc_java_library_s (r_object_id VARCHAR(16) PRIMARY KEY);

INSERT INTO dm_type VALUES ('dm_user', NULL, 'com.seldevia.fc.client.impl.User');
CREATE TABLE dm_user_s (r_object_id VARCHAR(16) PRIMARY KEY, user_name VARCHAR(255),
  user_address VARCHAR(255), user_source VARCHAR(32), user_ldap_dn VARCHAR(255),
  user_admin VARCHAR(255), user_privileges INT);

INSERT INTO dm_type VALUES ('dm_server_config', 'dm_sysobject', NULL);
CREATE TABLE dm_server_config_s (r_object_id VARCHAR(16) PRIMARY KEY, ldap_config_id VARCHAR(16));
CREATE TABLE dm_server_config_r (r_object_id VARCHAR(16), i_position INT, app_server_name VARCHAR(255),
  app_server_uri VARCHAR(1024));

INSERT INTO dm_type VALUES ('dm_method', 'dm_sysobject', NULL);
CREATE TABLE dm_method_s (r_object_id VARCHAR(16) PRIMARY KEY, method_verb VARCHAR(1024));

INSERT INTO dm_type VALUES ('dmc_bps_listener', NULL, NULL);
CREATE TABLE dmc_bps_listener_s (r_object_id VARCHAR(16) PRIMARY KEY, listener_act_id VARCHAR(16),
  active_instance VARCHAR(255), preferred_instance VARCHAR(255), is_preferred_ready BOOLEAN,
  run_in_all_instances BOOLEAN);

INSERT INTO dm_type VALUES ('dmc_bps_inbound_instance', NULL, NULL);
CREATE TABLE dmc_bps_inbound_instance_s (r_object_id VARCHAR(16) PRIMARY KEY, instance_name VARCHAR(255),
  instance_timestamp VARCHAR(32));

-- the folders of every docbase: /System, /System/Modules (and its Aspect and TBO), /Temp
INSERT INTO dmi_object_type VALUES ('0c00000000000001', 'dm_folder'), ('0c00000000000002', 'dm_folder'),
  ('0c00000000000003', 'dm_folder'), ('0c00000000000004', 'dm_folder'), ('0c00000000000005', 'dm_folder');
INSERT INTO dm_sysobject_s (r_object_id, object_name, i_chronicle_id, r_creation_date, r_modify_date) VALUES
  ('0c00000000000001', 'System', '0c00000000000001', CURRENT_TIMESTAMP, CURRENT_TIMESTAMP),
  ('0c00000000000002', 'Modules', '0c00000000000002', CURRENT_TIMESTAMP, CURRENT_TIMESTAMP),
  ('0c00000000000003', 'Aspect', '0c00000000000003', CURRENT_TIMESTAMP, CURRENT_TIMESTAMP),
  ('0c00000000000004', 'TBO', '0c00000000000004', CURRENT_TIMESTAMP, CURRENT_TIMESTAMP),
  ('0c00000000000005', 'Temp', '0c00000000000005', CURRENT_TIMESTAMP, CURRENT_TIMESTAMP);
INSERT INTO dm_sysobject_r (r_object_id, i_position, i_folder_id) VALUES ('0c00000000000002', 0, '0c00000000000001'),
  ('0c00000000000003', 0, '0c00000000000002'), ('0c00000000000004', 0, '0c00000000000002');
INSERT INTO dm_folder_s VALUES ('0c00000000000001'), ('0c00000000000002'), ('0c00000000000003'),
  ('0c00000000000004'), ('0c00000000000005');
INSERT INTO dm_folder_r VALUES ('0c00000000000001', 0, '/System'), ('0c00000000000002', 0, '/System/Modules'),
  ('0c00000000000003', 0, '/System/Modules/Aspect'), ('0c00000000000004', 0, '/System/Modules/TBO'),
  ('0c00000000000005', 0, '/Temp');


-- ==== part 2: workflow engine (processes, activities, workflows, workitems, variables) ====
