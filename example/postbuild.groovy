// Checks the build log of the goal tests in invoker.properties.
def log = new File(basedir, 'build.log').text

// run on Unix: the logged docker command, then the stand-in's "[INFO] - " lines through LogUtils.logFilter
assert log.contains("-v '${basedir}:/home/carl/extras/source'")
assert log.contains("imaging-docker-analyzer:latest -ak **** -n 'example'")
assert log.contains('[INFO] Image: ')
assert log.contains('[INFO] Application: example\n')
assert log.contains("[INFO] Source folder ${basedir} holds ")
assert !log.contains('[INFO] - ')
assert !log.contains('example-secret-key')

