#!/bin/bash
# Starts the stand-in backend (stubs/server) on 127.0.0.1:443 in the background, for the host names in
# stubs/hosts. Idempotent: makes the key, certificate and truststore (stubs/run/truststore.jks,
# password changeit) once, and does nothing while the server already answers. Log: stubs/run/server.log.
# To restart it: kill "$(cat stubs/run/server.pid)", then run this again.
# Also installs (if missing) and starts the AMQP broker of MessageQueueIntentService: Debian's rabbitmq-server, TLS
# on 5671 with the same certificate, and a user for the credentials as that code gives them; the server publishes
# through its plain port on 127.0.0.1, with the amqp-client jar that Maven resolves for the app.
set -e
cd "$(dirname "$0")"
mkdir -p run
up() { (exec 3<>/dev/tcp/127.0.0.1/${1:-443}) 2>/dev/null; }

if [ ! -f run/truststore.jks ]; then
    rm -f run/server.p12 run/server.pem
    keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.kitchen-app.example \
        -ext SAN=dns:api.kitchen-app.example,dns:amqp.service.example -keystore run/server.p12 -storetype PKCS12 \
        -storepass changeit -keypass changeit
    keytool -exportcert -rfc -alias server -keystore run/server.p12 -storepass changeit -file run/server.pem
    keytool -importcert -noprompt -alias server -file run/server.pem -keystore run/truststore.jks -storepass changeit
fi
[ -f run/server.key ] || openssl pkcs12 -in run/server.p12 -passin pass:changeit -nocerts -nodes -out run/server.key
chmod 644 run/server.key

if ! up 5671; then
    command -v rabbitmq-server >/dev/null || DEBIAN_FRONTEND=noninteractive apt-get install -y -qq rabbitmq-server >/dev/null
    printf '%s\n' "listeners.ssl.default = 5671" "listeners.tcp.default = 127.0.0.1:5672" \
        "ssl_options.certfile = $PWD/run/server.pem" "ssl_options.keyfile = $PWD/run/server.key" > /etc/rabbitmq/rabbitmq.conf
    rabbitmq-server -detached >/dev/null 2>&1
    for _ in $(seq 60); do rabbitmqctl -q await_startup >/dev/null 2>&1 && break; sleep 1; done
    code=../src/main/java/com/dordator/fillet/MessageQueueIntentService.kt
    user=$(sed -n 's/.*factory\.setUsername("\(.*\)").*/\1/p' $code)
    rabbitmqctl -q add_user "$user" "$(sed -n 's/.*factory\.setPassword("\(.*\)").*/\1/p' $code)" 2>/dev/null || true
    rabbitmqctl -q set_permissions -p / "$user" ".*" ".*" ".*"
    echo "AMQP broker started on port 5671"
fi
if up; then echo "stand-in server already runs on 127.0.0.1:443"; exit 0; fi

rm -rf run/classes
if [ ! -f run/amqp.classpath ]; then
    (cd .. && mvn -q -B dependency:build-classpath -Dmdep.outputFile=stubs/run/build.classpath)
    tr : '\n' < run/build.classpath | grep -E '/(amqp-client|slf4j-api)-' | paste -sd: > run/amqp.classpath
fi
javac -cp "$(cat run/amqp.classpath)" -d run/classes server/*.java
setsid nohup java -cp "run/classes:$(cat run/amqp.classpath)" Server server/data.json run/server.p12 changeit 443 < /dev/null >> run/server.log 2>&1 &
echo $! > run/server.pid
for _ in $(seq 100); do
    if up; then echo "stand-in server started on 127.0.0.1:443"; exit 0; fi
    kill -0 "$(cat run/server.pid)" 2>/dev/null || break
    sleep 0.1
done
echo "stand-in server did not start; see stubs/run/server.log" >&2
exit 1
