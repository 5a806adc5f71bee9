-- The structured data source of the example installation: table PRODUCTS of the Derby database
-- example/development/content/products (structured-data schema "products", db collection
-- "products"). Run from the project's root with Derby's ij:
--   java -Dderby.stream.error.file=<tmp>/derby.log -cp <derby jars> org.apache.derby.tools.ij example/data/structured/create_products.sql
connect 'jdbc:derby:example/development/content/products;create=true;user=products;password=products';
create table products (
  product_id integer not null primary key,
  name varchar(100) not null,
  category varchar(50) not null,
  price decimal(10,2) not null,
  description varchar(1000) not null
);
insert into products values (1, 'Trail Runner', 'shoes', 89.00, 'The Trail Runner is a light running shoe with a grippy sole for muddy paths.');
insert into products values (2, 'City Walker', 'shoes', 59.50, 'The City Walker is a leather walking shoe for everyday wear in town.');
insert into products values (3, 'Storm Jacket', 'jackets', 149.00, 'The Storm Jacket is a waterproof jacket with taped seams and a hood.');
insert into products values (4, 'Fleece Vest', 'jackets', 45.00, 'The Fleece Vest keeps your body warm on cold mornings without bulk.');
insert into products values (5, 'Day Pack', 'bags', 39.90, 'The Day Pack is a twenty litre backpack with a padded laptop sleeve.');
disconnect;
exit;
