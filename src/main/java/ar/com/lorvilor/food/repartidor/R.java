package ar.com.lorvilor.food.repartidor;

public final class R {
    private R() {
    }

    public static final class string {
        public static int nombre_app = 2130903052;
        public static int abrir_ajustes = 2130903040, ahora_no = 2130903041, ajustes_texto = 2130903042, ajustes_titulo = 2130903043, aviso_titulo = 2130903045, canal_ofertas = 2130903046,
                canal_ubicacion = 2130903047, extra_bateria_texto = 2130903048, extra_bateria_titulo = 2130903049, extra_todo_tiempo_texto = 2130903050, extra_todo_tiempo_titulo = 2130903051,
                aviso_texto = 2130903044, oferta_texto = 2130903053, oferta_titulo = 2130903054, permisos_texto = 2130903055, permisos_titulo = 2130903056, permitir = 2130903057,
                seguir = 2130903058;

        private string() {
        }
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_barra = 2130771968;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2130837504;
    }
}
