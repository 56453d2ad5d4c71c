-- Sample database of the example: accounts, groups, memberships, direct permissions and a delta table.
DROP ALL OBJECTS;
CREATE TABLE users (id VARCHAR(40) PRIMARY KEY, name VARCHAR(80), email VARCHAR(80), status VARCHAR(20), password VARCHAR(80));
CREATE TABLE access_groups (id VARCHAR(40) PRIMARY KEY, description VARCHAR(200));
CREATE TABLE memberships (user_id VARCHAR(40), group_id VARCHAR(40));
CREATE TABLE user_permissions (user_id VARCHAR(40), target VARCHAR(80), rights VARCHAR(80), annotation VARCHAR(80));
CREATE TABLE user_changes (identity VARCHAR(40), action VARCHAR(20));
INSERT INTO users VALUES ('alice', 'Alice Archer', 'alice@example.com', 'active', 'a1'),
  ('bob', 'Bob Baker', 'bob@example.com', 'active', 'b2'),
  ('carol', 'Carol Cook', 'carol@example.com', 'disabled', 'c3'),
  ('mallory', 'Mallory Mason', 'mallory@example.com', 'active', 'm4');
INSERT INTO access_groups VALUES ('admins', 'Administrators'), ('staff', 'All staff');
INSERT INTO memberships VALUES ('alice', 'admins'), ('alice', 'staff'), ('bob', 'staff'), ('mallory', 'staff');
INSERT INTO user_permissions VALUES ('alice', 'payroll', 'read,write', 'granted by HR'), ('bob', 'payroll', 'read', NULL);
INSERT INTO user_changes VALUES ('bob', 'modify'), ('dave', 'delete');
