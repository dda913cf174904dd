// Adds a backend "exampleData" holding the base entry and a few people below it.
ds.addBackend("exampleData", baseDn)
ds.importBaseEntry(baseDn)

def people = File.createTempFile("example-people", ".ldif")
try {
    resource.applyTemplate("people.ldif", people.path)
    ds.importLdif(people.path)
} finally {
    people.delete()
}
