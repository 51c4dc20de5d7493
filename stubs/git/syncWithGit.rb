# STAND-IN, NOT THE PRODUCT'S SCRIPT. The configuration's bin/syncWithGit.rb (run by
# norbelio.misc.GitRepository: "ruby syncWithGit.rb <repository> list|sync", "--push", "--pull")
# is not in this repository; this plain stand-in does the "list" mode only: it prints each
# tracked file of the repository as an "ITEM <path>" line, then "END-OF-DATA". Other modes do
# nothing and exit 0.
#   ruby stubs/git/syncWithGit.rb <repository> list
dir, op = ARGV
if op == "list"
  Dir.chdir(dir) { `git ls-files`.split("\n").each { |f| puts "ITEM #{f}" } }
  puts "END-OF-DATA"
end
