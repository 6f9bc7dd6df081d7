def log = new File(basedir, 'build.log').text
assert log.contains('Failed to copy dependencies path: ')
assert !log.contains('[INFO] Mode: run')
