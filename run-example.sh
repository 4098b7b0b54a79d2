#!/usr/bin/env bash
# Builds the library, starts the stand-in server (stubs/) on a free loopback port and runs the
# example host against it, with the browser stand-in on PATH.
#   ./run-example.sh          sign in through the console dialog
#   ./run-example.sh mock     sign in without the dialog (setIsUIFlow(false))
#   SERVER=off ./run-example.sh   the same with no server running
set -euo pipefail
cd "$(dirname "$0")"

free_port() {
    local port
    while :; do
        port=$(shuf -i 20000-60000 -n 1)
        (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null || { echo "$port"; return; }
    done
}

mvn -q -B -Dstyle.color=never -DskipTests package \
    org.apache.maven.plugins:maven-dependency-plugin:3.6.1:build-classpath \
    -Dmdep.outputFile=target/classpath.txt
server_port=$(free_port)
login_port=$(free_port)

if [ "${SERVER:-on}" != off ]; then
    java stubs/LicenseServerStub.java "$server_port" &
    server_pid=$!
    trap 'sleep 1; kill $server_pid' EXIT
    until curl -s -o /dev/null "http://127.0.0.1:$server_port/"; do sleep 0.2; done
fi

PATH="$PWD/stubs:$PATH" java ${JAVA_OPTS:-} -cp "target/classes:$(cat target/classpath.txt)" \
    -Dlicense.environmentURL="http://127.0.0.1:$server_port" \
    -Dlicense.port="$login_port" \
    -Dlicense.acctPath="$PWD/target/example/account.dat" \
    example/ExampleHost.java "$@"
