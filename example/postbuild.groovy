// Checks the build log of the goal tests in invoker.properties.
def log = new File(basedir, 'build.log').text
def output = new File(basedir, 'target/imagelight/example').path
def jar = new File(localRepositoryPath, 'org/json/json/20260814/json-20260814.jar').path

// run on Unix: the logged docker command, then the stand-in's "[INFO] - " lines through LogUtils.logFilter
assert log.contains("-v '${basedir}:/home/carl/extras/source'")
assert log.contains("imaging-docker-analyzer:latest -ak **** -n 'example'")
assert log.contains('[INFO] Image: ')
assert log.contains('[INFO] Application: example\n')
assert log.contains("[INFO] Source folder ${basedir} holds ")
assert !log.contains('[INFO] - ')
assert !log.contains('example-secret-key')

// fastscan on Windows
assert log.contains('Version check passed.')
assert log.contains(".exe, fastscan, -n, example, -s, ${basedir}, -o, ${output}, -ak, ****, -is, ")
assert log.contains('[INFO] Mode: fastscan\n')

// run on Windows
assert new File(output, 'jarList.json').text.contains(jar)
assert log.contains(".exe, run, -o, ${output}, -nb, -ep, ${output}/jarList.json, ")
assert log.contains("[INFO] Jar list ${output}/jarList.json names 1 jars\n")
