# Starts the program here: the stand-in game server (stubs/standin) with the sample script on this
# machine, and commandCenter in its host, Robolectric, with the pref "server" = "local"; prints
# the texts the screen shows once the handshake is done (the login screen).
set -e
cd "$(dirname "$0")/.."
mvn -q -B test-compile
ALL=$(find ~/.m2/repository/org/robolectric/android-all/15-robolectric-14663667-2 -name '*.jar' | head -1)
java -cp target/classes:$ALL standin.GameServer stubs/standin/sample.json &
SERVER=$!
trap "kill $SERVER" EXIT
sleep 1
mvn -q -B surefire:test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
