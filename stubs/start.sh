#!/bin/bash
# Starts the stand-in backend (stubs/server) on 127.0.0.1:443 in the background, for the host names in
# stubs/hosts. Idempotent: makes the key, certificate and truststore (stubs/run/truststore.jks,
# password changeit) once, and does nothing while the server already answers. Log: stubs/run/server.log.
# To restart it: kill "$(cat stubs/run/server.pid)", then run this again.
set -e
cd "$(dirname "$0")"
mkdir -p run
up() { (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; }
if up; then echo "stand-in server already runs on 127.0.0.1:443"; exit 0; fi

if [ ! -f run/truststore.jks ]; then
    rm -f run/server.p12 run/server.pem
    keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.kitchen-app.example \
        -ext SAN=dns:api.kitchen-app.example,dns:amqp.service.example -keystore run/server.p12 -storetype PKCS12 \
        -storepass changeit -keypass changeit
    keytool -exportcert -rfc -alias server -keystore run/server.p12 -storepass changeit -file run/server.pem
    keytool -importcert -noprompt -alias server -file run/server.pem -keystore run/truststore.jks -storepass changeit
fi

rm -rf run/classes
javac -d run/classes server/*.java
setsid nohup java -cp run/classes Server server/data.json run/server.p12 changeit 443 < /dev/null >> run/server.log 2>&1 &
echo $! > run/server.pid
for _ in $(seq 100); do
    if up; then echo "stand-in server started on 127.0.0.1:443"; exit 0; fi
    kill -0 "$(cat run/server.pid)" 2>/dev/null || break
    sleep 0.1
done
echo "stand-in server did not start; see stubs/run/server.log" >&2
exit 1
