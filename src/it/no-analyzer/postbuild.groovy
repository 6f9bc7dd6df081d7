assert new File(basedir, 'build.log').text.contains('analyzerPath is required for Windows platform')
