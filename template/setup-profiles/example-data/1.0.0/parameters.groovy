// The parameters of the example data profile.
define.dnParameter("baseDn")
      .description("The base DN of the example entries")
      .prompt("Base DN of the example entries?")
      .property("BASE_DN")
      .defaultValue("dc=example,dc=org")
