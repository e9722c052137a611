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
-- The stand-in then gives each row of dm_type an r_object_id, and creates a view named after each type: r_object_id, r_object_type and every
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

-- the registry of applications, relation types and jobs
INSERT INTO dm_type VALUES ('dm_application', 'dm_sysobject', NULL);
CREATE TABLE dm_application_s (r_object_id VARCHAR(16) PRIMARY KEY);
CREATE TABLE dm_application_r (r_object_id VARCHAR(16), i_position INT, application_object_id VARCHAR(16));
INSERT INTO dm_type VALUES ('dm_relation_type', NULL, NULL);
CREATE TABLE dm_relation_type_s (r_object_id VARCHAR(16) PRIMARY KEY, relation_name VARCHAR(255));
INSERT INTO dm_type VALUES ('dm_job', 'dm_sysobject', NULL);
CREATE TABLE dm_job_s (r_object_id VARCHAR(16) PRIMARY KEY);

-- the formats of content, by file extension
CREATE TABLE dm_format (name VARCHAR(64) PRIMARY KEY, dos_extension VARCHAR(16));
INSERT INTO dm_format VALUES ('crtext', 'txt'), ('xml', 'xml'), ('html', 'htm'), ('jar', 'jar'), ('zip', 'zip'),
  ('pdf', 'pdf'), ('jpeg', 'jpg'), ('gif', 'gif'), ('png', 'png');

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
-- r_definition_state of processes and activities: 0 draft, 1 validated, 2 installed.

-- a process: its activities (r_act_name, r_act_def_id, r_act_type in parallel, in the order they
-- were added), links, parameters (parameter_name, parameter_value) and variables (var_name;
-- var_type is the primitive type id, or -1 for the structured data type var_sdt_name)
INSERT INTO dm_type VALUES ('dm_process', 'dm_sysobject', 'com.seldevia.bpm.impl.DfProcess');
CREATE TABLE dm_process_s (r_object_id VARCHAR(16) PRIMARY KEY, r_definition_state INT,
  target_namespace VARCHAR(1024));
CREATE TABLE dm_process_r (r_object_id VARCHAR(16), i_position INT, r_act_name VARCHAR(255),
  r_act_def_id VARCHAR(16), r_act_type VARCHAR(16), r_link_name VARCHAR(255), r_link_src_act VARCHAR(255),
  r_link_src_port VARCHAR(255), r_link_dest_act VARCHAR(255), r_link_dest_port VARCHAR(255),
  parameter_name VARCHAR(255), parameter_value VARCHAR(1024), var_name VARCHAR(255), var_type INT,
  var_sdt_name VARCHAR(255));
CREATE INDEX dm_process_r_act ON dm_process_r (r_act_def_id);

-- an activity: its ports (port_name, port_type) and package entries (r_package_name,
-- r_package_type, r_package_flag, the port r_package_port and the object r_package_id, e.g. the
-- template of a form package, in parallel); the content is the service definition
INSERT INTO dm_type VALUES ('dm_activity', 'dm_sysobject', 'com.seldevia.bpm.impl.DfActivity');
CREATE TABLE dm_activity_s (r_object_id VARCHAR(16) PRIMARY KEY, r_definition_state INT, exec_type INT,
  exec_subtype INT, exec_method_id VARCHAR(16), exec_timeout INT, performer_type INT,
  performer_name VARCHAR(255), special_app VARCHAR(255));
CREATE TABLE dm_activity_r (r_object_id VARCHAR(16), i_position INT, port_name VARCHAR(255),
  port_type VARCHAR(16), r_package_name VARCHAR(255), r_package_type VARCHAR(64), r_package_flag INT,
  r_package_port VARCHAR(255), r_package_id VARCHAR(16));

-- r_runtime_state of a workflow: 0 dormant, 1 running, 2 finished, 4 terminated
INSERT INTO dm_type VALUES ('dm_workflow', NULL, 'com.seldevia.bpm.impl.DfWorkflow');
CREATE TABLE dm_workflow_s (r_object_id VARCHAR(16) PRIMARY KEY, object_name VARCHAR(255),
  process_id VARCHAR(16), initiate_act VARCHAR(255), supervisor_name VARCHAR(255),
  correlation_identifier VARCHAR(255), r_runtime_state INT);

-- r_runtime_state of a workitem: 0 dormant, 1 acquired, 2 finished; r_act_seqno is the index of
-- its activity in the process
INSERT INTO dm_type VALUES ('dmi_workitem', NULL, 'com.seldevia.bpm.impl.DfWorkitem');
CREATE TABLE dmi_workitem_s (r_object_id VARCHAR(16) PRIMARY KEY, r_workflow_id VARCHAR(16),
  r_act_def_id VARCHAR(16), r_act_seqno INT, r_runtime_state INT, r_creation_date TIMESTAMP);

-- a package of a workflow and its components
INSERT INTO dm_type VALUES ('dmi_package', NULL, 'com.seldevia.bpm.impl.DfPackage');
CREATE TABLE dmi_package_s (r_object_id VARCHAR(16) PRIMARY KEY, r_workflow_id VARCHAR(16),
  r_act_name VARCHAR(255), r_port_name VARCHAR(255), r_package_name VARCHAR(255), r_package_type VARCHAR(64));
CREATE TABLE dmi_package_r (r_object_id VARCHAR(16), i_position INT, r_component_id VARCHAR(16));

-- an attachment of a workflow
INSERT INTO dm_type VALUES ('dmi_wf_attachment', NULL, NULL);
CREATE TABLE dmi_wf_attachment_s (r_object_id VARCHAR(16) PRIMARY KEY, r_workflow_id VARCHAR(16),
  r_component_type VARCHAR(64), r_component_id VARCHAR(16));

-- a structured data type (SDT) is defined by one object per attribute: the attribute's path
-- (attr_sdt_name, e.g. addr.city), its primitive type id (attr_type) and whether it repeats; its
-- values are the column attr_element_type_name of the table element_type_name, which saving the
-- object creates (workflow_id, process_id, object_name = the variable, and one column per
-- attribute; a repeating attribute takes one row per value)
INSERT INTO dm_type VALUES ('dmc_wfsd_type_info', NULL, 'com.seldevia.bpm.impl.DfStructuredDataTypeAttribute');
CREATE TABLE dmc_wfsd_type_info_s (r_object_id VARCHAR(16) PRIMARY KEY, sdt_name VARCHAR(255),
  element_type_name VARCHAR(64), attr_element_type_name VARCHAR(64), attr_type INT, attr_is_repeating INT);
CREATE TABLE dmc_wfsd_type_info_r (r_object_id VARCHAR(16), i_position INT, attr_sdt_name VARCHAR(255));

-- the values of primitive variables, per workflow and variable (object_name)
CREATE TABLE dmc_wfsd_element_string (workflow_id VARCHAR(16), process_id VARCHAR(16),
  object_name VARCHAR(255), string_value VARCHAR(4000));
CREATE TABLE dmc_wfsd_element_integer (workflow_id VARCHAR(16), process_id VARCHAR(16),
  object_name VARCHAR(255), int_value INT);
CREATE TABLE dmc_wfsd_element_double (workflow_id VARCHAR(16), process_id VARCHAR(16),
  object_name VARCHAR(255), double_value DOUBLE);
CREATE TABLE dmc_wfsd_element_date (workflow_id VARCHAR(16), process_id VARCHAR(16),
  object_name VARCHAR(255), date_value TIMESTAMP);
CREATE TABLE dmc_wfsd_element_boolean (workflow_id VARCHAR(16), process_id VARCHAR(16),
  object_name VARCHAR(255), boolean_value BOOLEAN);
-- the values of structured variables as XML, per workflow and variable
CREATE TABLE dmc_wfsd_sdt_value (workflow_id VARCHAR(16), object_name VARCHAR(255), xml_value CLOB);

-- forms: a form template (template_type set, e.g. print_form_profile) and its instances; the
-- form data is the object's content
INSERT INTO dm_type VALUES ('dm_xfm_form', 'dm_document', NULL);
CREATE TABLE dm_xfm_form_s (r_object_id VARCHAR(16) PRIMARY KEY, template_type VARCHAR(64));

-- the model object of an application artifact: its URN (urn:<category>:<namespace>:<name>) and
-- properties (property_name, property_value in parallel)
INSERT INTO dm_type VALUES ('dmc_artifact', 'dm_sysobject', NULL);
CREATE TABLE dmc_artifact_s (r_object_id VARCHAR(16) PRIMARY KEY, artifact_urn VARCHAR(1024));
CREATE TABLE dmc_artifact_r (r_object_id VARCHAR(16), i_position INT, property_name VARCHAR(255),
  property_value VARCHAR(4000));

-- the folders of the workflow engine: /System/Workflow and /System/Workflow/Processing Form
INSERT INTO dmi_object_type VALUES ('0c00000000000101', 'dm_folder'), ('0c00000000000102', 'dm_folder');
INSERT INTO dm_sysobject_s (r_object_id, object_name, i_chronicle_id, r_creation_date, r_modify_date) VALUES
  ('0c00000000000101', 'Workflow', '0c00000000000101', CURRENT_TIMESTAMP, CURRENT_TIMESTAMP),
  ('0c00000000000102', 'Processing Form', '0c00000000000102', CURRENT_TIMESTAMP, CURRENT_TIMESTAMP);
INSERT INTO dm_sysobject_r (r_object_id, i_position, i_folder_id) VALUES ('0c00000000000101', 0, '0c00000000000001'),
  ('0c00000000000102', 0, '0c00000000000101');
INSERT INTO dm_folder_s VALUES ('0c00000000000101'), ('0c00000000000102');
INSERT INTO dm_folder_r VALUES ('0c00000000000101', 0, '/System/Workflow'),
  ('0c00000000000102', 0, '/System/Workflow/Processing Form');

-- the folders of the activity templates and their icons, and the method that runs automatic
-- activities (the command-line programs look them up)
INSERT INTO dmi_object_type VALUES ('0c00000000000201', 'dm_folder'), ('0c00000000000202', 'dm_folder'),
  ('0c00000000000203', 'dm_folder'), ('1000000000000201', 'dm_method');
INSERT INTO dm_sysobject_s (r_object_id, object_name, i_chronicle_id, r_creation_date, r_modify_date) VALUES
  ('0c00000000000201', 'Activity Templates', '0c00000000000201', CURRENT_TIMESTAMP, CURRENT_TIMESTAMP),
  ('0c00000000000202', 'Integration', '0c00000000000202', CURRENT_TIMESTAMP, CURRENT_TIMESTAMP),
  ('0c00000000000203', 'Images', '0c00000000000203', CURRENT_TIMESTAMP, CURRENT_TIMESTAMP),
  ('1000000000000201', 'BPSIntegration', '1000000000000201', CURRENT_TIMESTAMP, CURRENT_TIMESTAMP);
INSERT INTO dm_sysobject_r (r_object_id, i_position, i_folder_id) VALUES ('0c00000000000201', 0, '0c00000000000101'),
  ('0c00000000000202', 0, '0c00000000000201'), ('0c00000000000203', 0, '0c00000000000101');
INSERT INTO dm_folder_s VALUES ('0c00000000000201'), ('0c00000000000202'), ('0c00000000000203');
INSERT INTO dm_folder_r VALUES ('0c00000000000201', 0, '/System/Workflow/Activity Templates'),
  ('0c00000000000202', 0, '/System/Workflow/Activity Templates/Integration'),
  ('0c00000000000203', 0, '/System/Workflow/Images');
INSERT INTO dm_method_s VALUES ('1000000000000201', 'com.seldevia.bpm.services.BPSIntegrationMethod');
